/*
 * Shows the articles of one of three lists held by the DataManager singleton as swipeable pages in
 * a pull-to-refresh ViewPager, and lets the user share the current article. The listType intent
 * extra picks which list, which DataManager index setters and which refresh behaviour apply. That
 * same list reference is handed to the adapter. GetDataTask appends newly loaded articles to it
 * and then notifies the adapter. Page changes store the position back into DataManager and send
 * tracking events. Back returns the final position to the caller as a result.
 */
package com.renvarex.fliper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.renvarex.fliper.data.Article;
import com.renvarex.fliper.data.ArticlesResult;
import com.renvarex.fliper.data.Constants;
import com.renvarex.fliper.data.DataManager;
import com.renvarex.fliper.view.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerActivity extends Activity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener<ViewPager>, ViewPager.OnPageChangeListener {

	private final static String TAG = "ViewPagerActivity";
	private DataManager mDataManager;
	/**
	 * Same list object that DataManager returns and the adapter receives. onPostExecute appends
	 * here, so the adapter must be notified afterwards.
	 */
	private ArrayList<Article> mDataManagerArticlesListPtr;

	private ViewPagerAdapter mViewPagerAdapter;
	private PullToRefreshViewPager mPullToRefreshViewPager;
	private ViewPager mViewPagerView;
	/**
	 * Holds only the most recently started refresh task, so onDestroy cancels only that one.
	 */
	private GetDataTask asyncTask;

	/**
	 * Position of the current page. It starts from the articleIndex extra, follows onPageSelected,
	 * survives state saving, picks the article in onClick and is returned by onBackPressed.
	 */
	private int iPageSeletedIndex;

	/**
	 * Compared against Constants.LIST_TYPE_MAIN and LIST_TYPE_AUTHOR. Any other value is treated
	 * as the search list everywhere in this class.
	 */
	private int listType;
	private Button mBackButton, mShareButton, mLineButton, mFbButton,
			mTwButton, mFbMButton;

	/**
	 * Scratch values for the tracker, overwritten before every sendGoogleTracker call.
	 */
	private String GAICategoryStr = null, GAIActionStr = null,
			GAILabelStr = null;

	ShareDialog shareDialog;
	CallbackManager callbackManager;
	/**
	 * Set in onDestroy and read by GetDataTask so it does not touch dialogs or data for a dead
	 * activity.
	 */
	private Boolean viewDestroyed;
	/**
	 * Set in onBackPressed so that a refresh finishing after back neither shows an error nor
	 * appends articles.
	 */
	private Boolean backToListView;
	private AlertDialog alertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Constants.dprint(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);

		// Non-cancelable, so the user cannot close it. It is closed only in onActivityResult or
		// when the share dialog cannot be shown.
		alertDialog = new AlertDialog.Builder(this)
				.setMessage("connecting to Facebook...")
				.setCancelable(false).create();

		// list type: 0 = main articles, 1 = author articles, other = search
		listType = getIntent().getIntExtra("listType", Constants.LIST_TYPE_MAIN);
		// Defaults to the first page when the caller gives no index.
		iPageSeletedIndex = getIntent().getIntExtra("articleIndex", 0);
		mDataManager = DataManager.getInstance();
		if (listType == Constants.LIST_TYPE_MAIN)
			mDataManagerArticlesListPtr = mDataManager.getArticlesList();
		else if (listType == Constants.LIST_TYPE_AUTHOR)
			mDataManagerArticlesListPtr = mDataManager.getAuthorArticlesList();
		else
			mDataManagerArticlesListPtr = mDataManager.getSearchArticlesList();

		// back button onClick
		mBackButton = (Button) findViewById(R.id.article_back_btn);
		mBackButton.setOnClickListener(this);

		// share button onClick
		mFbMButton = (Button) findViewById(R.id.button_fbmessenger);
		mFbMButton.setOnClickListener(this);
		mLineButton = (Button) findViewById(R.id.button_line);
		mLineButton.setOnClickListener(this);
		mTwButton = (Button) findViewById(R.id.button_twitter);
		mTwButton.setOnClickListener(this);
		mFbButton = (Button) findViewById(R.id.button_fb);
		mFbButton.setOnClickListener(this);
		mShareButton = (Button) findViewById(R.id.button_share);
		mShareButton.setOnClickListener(this);

		// Registers this activity as refresh listener only for the main and search lists. The
		// author branch is deliberately empty, so author lists are never refreshed from here.
		mPullToRefreshViewPager = (PullToRefreshViewPager) findViewById(R.id.pull_refresh_viewpager);
		// Set a listener to be invoked when the list should be refreshed.
		if (listType == Constants.LIST_TYPE_MAIN)
			mPullToRefreshViewPager.setOnRefreshListener(this);
		else if (listType == Constants.LIST_TYPE_AUTHOR)
			;
		else
			mPullToRefreshViewPager.setOnRefreshListener(this);

		// The inner ViewPager, not the wrapper, receives the page listener and the adapter.
		mViewPagerView = mPullToRefreshViewPager.getRefreshableView();
		mViewPagerView.setOnPageChangeListener(this);
		mViewPagerAdapter = new ViewPagerAdapter(this,
				mDataManagerArticlesListPtr, listType);

		mViewPagerView.setAdapter(mViewPagerAdapter);
		// Must run in onCreate because onClick uses shareDialog and onActivityResult uses
		// callbackManager without null checks.
		initFB();
		viewDestroyed = false;
		backToListView = false;
	}

	@Override
	protected void onStart() {
		Constants.dprint(TAG, "onStart");
		super.onStart();

		// Runs on every start, including coming back from another activity, and moves the pager to
		// the stored index.
		mViewPagerView.setCurrentItem(iPageSeletedIndex);
	}

	@Override
	protected void onResume() {
		Constants.dprint(TAG, "onResume");
		super.onResume();
		if (listType == Constants.LIST_TYPE_MAIN) {
			// Author articles are cleared on every resume unless this screen itself shows the
			// author list.
			DataManager.clearAuthorArticles();
		} else if (listType == Constants.LIST_TYPE_AUTHOR) {
			// author articles are kept while viewing an author list
		} else
			DataManager.clearAuthorArticles();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Constants.dprint(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Same key that onRestoreInstanceState reads back.
		outState.putInt("iPageSeletedIndex", iPageSeletedIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Constants.dprint(TAG, "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			iPageSeletedIndex = savedInstanceState.getInt("iPageSeletedIndex");
			Log.d(TAG, "iPageSeletedIndex=" + iPageSeletedIndex);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		Constants.dprint(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding every result lets the Facebook callback registered in initFB fire. The
		// connecting dialog is then dismissed whatever the request code was.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		alertDialog.dismiss();
	}

	@Override
	protected void onPause() {
		Constants.dprint(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Constants.dprint(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Constants.dprint(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Constants.dprint(TAG, "onDestroy");
		super.onDestroy();
		viewDestroyed = true;
		// cancel(true) may interrupt doInBackground. onCancelled then skips end() because
		// viewDestroyed is already true.
		if (asyncTask != null)
			asyncTask.cancel(true);
	}

	/**
	 * Creates the callback manager and share dialog and wires share outcomes to a toast (success,
	 * cancel) or an error dialog.
	 */
	private void initFB() {
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager,
				new FacebookCallback<Sharer.Result>() {
					@Override
					public void onSuccess(Sharer.Result result) {
						Constants.dprint(TAG, "FacebookCallback, onSuccess");
						Toast.makeText(ViewPagerActivity.this, "Success!",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onCancel() {
						Constants.dprint(TAG, "FacebookCallback, onCancel");
						Toast.makeText(ViewPagerActivity.this, "Cancelled!",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(FacebookException error) {
						Log.e(TAG,
								"FacebookCallback, onError, error:%s"
										+ error.toString());
						new AlertDialog.Builder(ViewPagerActivity.this)
								.setTitle(R.string.share_failed_dialog_title)
								.setMessage(error.toString())
								.setPositiveButton(R.string.ok_button, null)
								.show();
					}
				});
	}

	@Override
	public int getRequestedOrientation() {
		return super.getRequestedOrientation();
	}

	/**
	 * Handles the pull-to-refresh request at the end of the viewpager by
	 * loading more articles
	 * 
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ViewPager> refreshView) {
		// Each pull starts a fresh task. The field is overwritten, so an earlier task still
		// running is no longer tracked.
		Constants.dprint(TAG, "onRefresh");
		asyncTask = new GetDataTask();
		asyncTask.execute();
	}

	/**
	 * doInBackground runs off the main thread. onPostExecute and onCancelled run on the main
	 * thread, where the views are touched.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, ArticlesResult> {
		@Override
		protected void onPreExecute() {
			Constants.dprint(TAG, "onPreExecute");
			super.onPreExecute();
		}

		@Override
		protected ArticlesResult doInBackground(Void... params) {
			Constants.dprint(TAG, "doInBackground");
			ArticlesResult result;
			if (listType == Constants.LIST_TYPE_MAIN
					|| listType == Constants.LIST_TYPE_AUTHOR) {
				// This asks for the next ten after the articles already loaded. With 20 loaded, it
				// requests 10 from offset 20.
				result = mDataManager.loadArticlesData(
						mDataManager.getCurrentCategoryIndex(),
						10, mDataManagerArticlesListPtr.size());

			} else {
				// Search reloads by the stored search text with no offset. Whatever comes back is
				// appended in onPostExecute.
				result = mDataManager.loadSearchArticlesData(mDataManager
						.getSearchTextString());
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			Constants.dprint(TAG, "onCancelled");
			super.onCancelled();

			// After onDestroy the views are gone, so the spinner is only stopped while the
			// activity is alive.
			if (!viewDestroyed)
				end();
		}

		@Override
		protected void onPostExecute(ArticlesResult result) {
			Constants.dprint(TAG, "onPostExecute");
			super.onPostExecute(result);
			try {
				// Errors are shown and articles appended only while the screen is alive and back
				// has not been pressed. end() still runs in every case.
				if (!viewDestroyed && !backToListView) {
					if (result == null) { // network error
						Log.e(TAG, "result == null");
						new AlertDialog.Builder(ViewPagerActivity.this)
								.setMessage("result == null, 請檢查網路連線")
								.setPositiveButton(R.string.ok_button, null)
								.show();
					} else if (result.status() != Constants.SUCCESS) {
						Log.e(TAG, "result!=0," + result.status());
						new AlertDialog.Builder(ViewPagerActivity.this)
								.setMessage(
										"error: " + result.status()
												+ ", 請檢查網路連線")
								.setPositiveButton(R.string.ok_button, null)
								.show();
					} else {
						// Appends only on success. The new pages appear once end() notifies the
						// adapter.
						mDataManagerArticlesListPtr.addAll(result
								.getArticles());
					}
				}
				end();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Stops the pull-to-refresh spinner, then tells the adapter the list may have grown.
		 */
		private void end() {
			mPullToRefreshViewPager.onRefreshComplete();
			mViewPagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Reads the previous index from DataManager before overwriting it, and uses the sign of the
	 * difference for the swipe direction. Example: previous 3, new 4 gives +1, so a right-swipe
	 * event is labelled with the title of article 3. A difference of 0 sends nothing.
	 */
	@Override
	public void onPageSelected(int position) {
		iPageSeletedIndex = position;
		int index;
		if (listType == Constants.LIST_TYPE_MAIN) {
			index = mDataManager.getCurrentArticleIndex();
			mDataManager.setCurrentArticleIndex(position);
		} else if (listType == Constants.LIST_TYPE_AUTHOR) {
			index = mDataManager.getCurrentAuthorArticleIndex();
			mDataManager.setCurrentAuthorArticleIndex(position);
		} else {
			index = mDataManager.getCurrentSearchArticleIndex();
			mDataManager.setCurrentSearchArticleIndex(position);
		}

		if ((position - index) > 0) // swipe right
		{
			GAICategoryStr = "文章閱讀功能使用率";
			GAIActionStr = "向右滑動換文章";
			// The label is the title of the article being left, not the one just selected.
			GAILabelStr = mDataManagerArticlesListPtr.get(index).getTitle();
			mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr,
					GAILabelStr);
		} else if ((position - index) < 0) {
			GAICategoryStr = "文章閱讀功能使用率";
			GAIActionStr = "向左滑動換文章";
			GAILabelStr = mDataManagerArticlesListPtr.get(index).getTitle();
			mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr,
					GAILabelStr);
		}
	}

	@Override
	public void onClick(View v) {
		// The article is fetched before the switch, so even the back button looks up the current
		// page first.
		Article article = mDataManagerArticlesListPtr.get(iPageSeletedIndex);
		Intent intent;
		int buttonID = v.getId();

		if (article == null) {
			Log.e("error", "buttonID=" + buttonID
					+ ", article==null, iPageSeletedIndex="
					+ iPageSeletedIndex);
		} else {
			switch (buttonID) {
			case R.id.article_back_btn:
				onBackPressed();
				break;

			case R.id.button_fb:
				GAICategoryStr = "社群分享率";
				GAIActionStr = "點擊 FB 分享按鈕";
				GAILabelStr = article.getTitle();
				mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr,
						GAILabelStr);
				// Shown before the share attempt. It is dismissed by onActivityResult once the
				// share flow returns.
				alertDialog.show();
				// When the share dialog cannot be shown, the connecting dialog is closed at once
				// and an install hint is shown instead.
				if (ShareDialog.canShow(ShareLinkContent.class)) {
					ShareLinkContent linkContent = new ShareLinkContent.Builder()
							.setContentUrl(Uri.parse(article.getUrl()))
							.setContentTitle(article.getTitle())
							.setContentDescription(article.getExcerpt())
							.build();
					shareDialog.show(linkContent);
				} else {
					alertDialog.dismiss();
					Log.e("error",
							"ShareDialog.canShow(ShareLinkContent.class) == false");
					new AlertDialog.Builder(ViewPagerActivity.this)
							.setTitle(R.string.share_failed_dialog_title)
							.setMessage(R.string.install_Fb_APP)
							.setPositiveButton(R.string.ok_button, null)
							.show();
				}

				break;
			case R.id.button_fbmessenger:
				GAICategoryStr = "社群分享率";
				GAIActionStr = "點擊 FB Messenger 分享按鈕";
				GAILabelStr = article.getTitle();
				mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr,
						GAILabelStr);
				try {
					// getPackageInfo throws when the package is not installed, which lands in the
					// catch. That catch also covers a failing startActivity.
					getPackageManager().getPackageInfo("com.facebook.orca", 0);

					intent = new Intent(Intent.ACTION_SEND);
					intent.setPackage("com.facebook.orca");
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, "快來看FLiPER的好文章! "
							+ article.getTitle() + " - " + article.getUrl());

					startActivity(intent);
				} catch (Exception e) {
					new AlertDialog.Builder(ViewPagerActivity.this)
							.setTitle(R.string.share_failed_dialog_title)
							.setMessage(R.string.install_FBMessenger_APP)
							.setPositiveButton(R.string.ok_button, null)
							.show();
				}
				break;
			case R.id.button_line:
				GAICategoryStr = "社群分享率";
				GAIActionStr = "點擊 Line 分享按鈕";
				GAILabelStr = article.getTitle();
				mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr,
						GAILabelStr);
				try {
					getPackageManager().getPackageInfo(
							"jp.naver.line.android", 0);

					intent = new Intent(Intent.ACTION_SEND);
					// Targets a fixed activity class inside the package rather than letting the
					// system choose.
					intent.setClassName("jp.naver.line.android",
							"jp.naver.line.android.activity.selectchat.SelectChatActivity");
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, "快來看FLiPER的好文章! "
							+ article.getTitle() + " - " + article.getUrl());

					startActivity(intent);
				} catch (Exception e) {
					new AlertDialog.Builder(ViewPagerActivity.this)
							.setTitle(R.string.share_failed_dialog_title)
							.setMessage(R.string.install_Line_APP)
							.setPositiveButton(R.string.ok_button, null)
							.show();
				}
				break;
			case R.id.button_twitter:
				GAICategoryStr = "社群分享率";
				GAIActionStr = "點擊 Twitter 分享按鈕";
				GAILabelStr = article.getTitle();
				mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr,
						GAILabelStr);
				try {
					getPackageManager().getPackageInfo("com.twitter.android",
							0);

					intent = new Intent(Intent.ACTION_SEND);
					intent.setClassName("com.twitter.android",
							"com.twitter.android.composer.ComposerActivity");
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, "快來看FLiPER的好文章! "
							+ article.getTitle() + " - " + article.getUrl());

					startActivity(intent);
				} catch (Exception e) {
					new AlertDialog.Builder(ViewPagerActivity.this)
							.setTitle(R.string.share_failed_dialog_title)
							.setMessage(R.string.install_Twitter_APP)
							.setPositiveButton(R.string.ok_button, null)
							.show();
				}
				break;
			case R.id.button_share:
				GAICategoryStr = "社群分享率";
				GAIActionStr = "點擊分享連結按鈕";
				GAILabelStr = article.getTitle();
				mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr,
						GAILabelStr);
				// Queries every activity that accepts plain-text ACTION_SEND, then keeps only
				// matching packages. Matching uses contains, so longer package names holding a
				// listed name also match.
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("text/plain");
				List<ResolveInfo> resInfo = getPackageManager()
						.queryIntentActivities(it, 0);
				// With no handlers at all, nothing is shown to the user.
				if (!resInfo.isEmpty()) {
					List<Intent> targetedShareIntents = new ArrayList<Intent>();
					for (ResolveInfo info : resInfo) {
						Intent targeted = new Intent(
								Intent.ACTION_SEND);
						targeted.setType("text/plain");
						String packageName = info.activityInfo.packageName;
						if (packageName.contains("com.google.android.apps.plus")
								|| packageName.contains("com.facebook.orca")
								|| packageName
										.contains("jp.naver.line.android")
								|| packageName
										.contains("com.linkedin.android")) {
							targeted.putExtra(Intent.EXTRA_TEXT,
									"快來看FLiPER的好文章! " + article.getTitle()
											+ " - " + article.getUrl());
							targeted.setPackage(packageName);
							targetedShareIntents.add(targeted);
						} else if (packageName.contains("com.renvarex.fliper")) {
							targeted.putExtra(Intent.EXTRA_TEXT,
									article.getUrl());
							targeted.setPackage(packageName);
							targetedShareIntents.add(targeted);
						}
					}
					if (targetedShareIntents.isEmpty()) {
						Toast.makeText(ViewPagerActivity.this,
								"Can't find share APP to share",
								Toast.LENGTH_SHORT).show();
					} else {
						// The first kept intent becomes the chooser's main target and the rest
						// become EXTRA_INITIAL_INTENTS. Example: three kept packages give one main
						// target and two extras.
						Intent chooserIntent = Intent.createChooser(
								targetedShareIntents.remove(0), "分享到…");

						if (chooserIntent == null) {
							Toast.makeText(ViewPagerActivity.this,
									"Can't find share component to share",
									Toast.LENGTH_SHORT).show();
							// Leaves onClick entirely, skipping the chooser launch.
							return;
						}

						// A Parcelable[] of Intents for the "beginning" of the
						// requested intent stack.
						// aka intents to be chosen - but the user gets to pick
						// from all, not just the ones we provide
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
								targetedShareIntents
										.toArray(new Parcelable[] {}));
						try {
							// Catching ActivityNotFoundException turns a failed launch into a
							// toast instead of a crash.
							startActivity(chooserIntent);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(ViewPagerActivity.this,
									"Can't find activity to share",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			default:
				Log.e(TAG, "onClick(), unknown id=" + buttonID);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Writes the final position to the matching DataManager index and returns it as
		// articleIndex in a RESULT_OK intent. It then finishes with a slide animation.
		Constants.dprint(TAG, "onBackPressed");

		Intent i = new Intent();
		Bundle b = new Bundle();

		if (listType == Constants.LIST_TYPE_MAIN)
			mDataManager.setCurrentArticleIndex(iPageSeletedIndex);
		else if (listType == Constants.LIST_TYPE_AUTHOR)
			mDataManager.setCurrentAuthorArticleIndex(iPageSeletedIndex);
		else
			mDataManager.setCurrentSearchArticleIndex(iPageSeletedIndex);

		b.putInt("articleIndex", iPageSeletedIndex);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
		overridePendingTransition(R.animator.left_in, R.animator.right_out);
		// Set after finish() so a refresh completing afterwards skips its dialogs and its append.
		backToListView = true;
	}
}
