/*
 * Supplies the pages of a ViewPager, one per Article in the list, each a pull-to-refresh scroll
 * view holding a cover image, author avatar, title, date and a WebView body. instantiateItem
 * builds a page and starts a DownloadContentTask, which reads the article HTML from a disk cache
 * or fetches and rewrites it, then loads it into that page's WebView. Once the body is loaded,
 * scrolling fires two one-time analytics events per page. Pulling the page closes the activity and
 * clicking the avatar opens AuthorActivity; both log an event labelled with the title at
 * DataManager's current index for the list type. The three GAI string fields are shared scratch
 * state that every event overwrites before sending.
 */
package com.renvarex.fliper.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.renvarex.fliper.AuthorActivity;
import com.renvarex.fliper.R;
import com.renvarex.fliper.ViewPagerActivity;
import com.renvarex.fliper.data.Article;
import com.renvarex.fliper.data.Author;
import com.renvarex.fliper.data.Constants;
import com.renvarex.fliper.data.DataManager;
import com.renvarex.fliper.data.HttpRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPagerAdapter extends PagerAdapter implements View.OnClickListener {
	
	static final String TAG = "ViewPagerAdapter";

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Reassigned on every instantiateItem, so it refers to the bar of the most recently built
	 * page; the web clients are handed their own page's bar directly instead.
	 */
	private ProgressBar progressBar;
	private PullToRefreshBase.OnRefreshListener<ScrollView> onRefreshListener = null;
	private PullToRefreshBase.OnPullEventListener<ScrollView> onPullEventListener = null;
	/**
	 * Shared by all pages and listeners; every send sets all three first, so no value carries over
	 * from one event to the next.
	 */
	private String GAICategoryStr = null;
	private String GAIActionStr = null;
	private String GAILabelStr = null;
	private Tracker googleTracker;
	/**
	 * Compared with Constants.LIST_TYPE_MAIN and LIST_TYPE_AUTHOR; any other value is treated as
	 * the search list when picking the current index.
	 */
	private int listType;
	
	private DataManager mDataManager;
	private ArrayList<Article> mList; 
	
	public ViewPagerAdapter(Context context, ArrayList<Article> list, int listType) {
		mContext = context;
		mDataManager = DataManager.getInstance();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = list;
		googleTracker = mDataManager.getGoogleTracker();
		this.listType = listType;
		
		// One listener serves every page. The label comes from DataManager's current index, not
		// the page position. The cast to ViewPagerActivity throws ClassCastException if the
		// adapter was built with any other Context.
		onRefreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
            	GAICategoryStr = "文章閱讀功能使用率";
            	GAIActionStr = "向上滑動關閉文章";
            	if (listType == Constants.LIST_TYPE_MAIN) {
            		GAILabelStr = mList.get(mDataManager.getCurrentArticleIndex()).getTitle();
            	} else if (listType == Constants.LIST_TYPE_AUTHOR) {
            		GAILabelStr = mList.get(mDataManager.getCurrentAuthorArticleIndex()).getTitle();
            	} else {
            		GAILabelStr = mList.get(mDataManager.getCurrentSearchArticleIndex()).getTitle();
            	}
            	googleTracker.send(new HitBuilders.EventBuilder()
		        .setCategory(GAICategoryStr)
		        .setAction(GAIActionStr)
		        .setLabel(GAILabelStr)
		        .build());
            	// Ends the refreshing state before the activity is asked to go back.
            	refreshView.onRefreshComplete();
            	((ViewPagerActivity) mContext).onBackPressed();
            }
        };
        onPullEventListener = new PullToRefreshBase.OnPullEventListener<ScrollView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ScrollView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
            }
        };
	}

	@Override
	public int getCount() {
		// mList is held by reference, so the count follows the caller's list.
		return mList.size();
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		
		// Inflated without a parent; the page gets its size from the addView call at the end of
		// this method.
		PullToRefreshScrollView mScrollView = (PullToRefreshScrollView) mInflater.inflate(R.layout.article_page, null);
		ILoadingLayout loadingLayout = mScrollView.getLoadingLayoutProxy();
		Resources res = mContext.getResources(); /* 取得resources物件 */
		loadingLayout.setPullLabel(res.getString(R.string.pullLabel));
		loadingLayout.setRefreshingLabel(res.getString(R.string.refreshingLabel));
		loadingLayout.setReleaseLabel(res.getString(R.string.releaseLabel));
		mScrollView.setOnPullEventListener(onPullEventListener);
		mScrollView.setOnRefreshListener(onRefreshListener);
		
		TextView mTextTitle = (TextView) mScrollView.findViewById(R.id.textview_detail_title);
        // A null element still produces a page, but it only shows the text "null" as title and
        // starts no download.
        final Article article = mList.get(position);
        
        if (article != null) {
			WebView mWebView = (WebView) mScrollView.findViewById(R.id.webview_detail);
			// Each page keeps its own load and read flags in its content task.
			final DownloadContentTask contentTask = new DownloadContentTask(mContext, mWebView, article);
        	// Captures this page's contentTask, so each page sends its own events. Returns false
        	// so the ScrollView still scrolls; the listener only observes. With viewHeight 800 and
        	// totalHeight 3000, the first event fires once scrollY reaches 651 (651+800+50-1500 =
        	// 1 > 0), and the second at scrollY 2150 (2150+800+50-3000 = 0).
        	mScrollView.getRefreshableView().setOnTouchListener(new View.OnTouchListener(){
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		        	ScrollView scrollView = (ScrollView) v;
			        int scrollY = v.getScrollY();
			        int viewHeight = v.getHeight(); 
			        int totalHeight = (scrollView.getChildAt(0)).getHeight();
			        
			        // Waits for onPostExecute, since before that the child height does not reflect
			        // the article body.
			        if (contentTask.webIsLoaded == true) {
			        	if (contentTask.event50send == false && scrollY + viewHeight + 50 - totalHeight / 2 > 0) {
				        	GAICategoryStr = "\ufffd\u5cf9\ufffds\ufffd\ufffdv";
	                    	GAIActionStr = "\ufffd\u0767\ufffd\ufffdb\ufffdg\ufffd\u5cf9";
	                    	GAILabelStr = article.getTitle();
	                    	googleTracker.send(new HitBuilders.EventBuilder()
					        .setCategory(GAICategoryStr)
					        .setAction(GAIActionStr)
					        .setLabel(GAILabelStr)
					        .build());
	                    	contentTask.event50send = true;
				        } else if (contentTask.event100send == false && scrollY + viewHeight + 50 - totalHeight >= 0) {
				        	GAICategoryStr = "\ufffd\u5cf9\ufffds\ufffd\ufffdv";
	                    	GAIActionStr = "\ufffd\u0767\ufffd\ufffd\ufffdg\ufffd\u5cf9";
	                    	GAILabelStr = article.getTitle();
	                    	googleTracker.send(new HitBuilders.EventBuilder()
					        .setCategory(GAICategoryStr)
					        .setAction(GAIActionStr)
					        .setLabel(GAILabelStr)
					        .build());
	                    	contentTask.event100send = true;
				        }
			        }
		        return false;
		    }});
        	
			ImageView mImageDetail = (ImageView) mScrollView.findViewById(R.id.image_detail);
			ImageView mImageAvatar = (ImageView) mScrollView.findViewById(R.id.image_detail_avatar);

			progressBar = (ProgressBar) mScrollView.findViewById(R.id.progressBar);
			TextView mTextDate = (TextView) mScrollView.findViewById(R.id.textview_detail_date);

			mTextTitle.setText(article.getTitle());
			mTextDate.setText(article.getDate());

			// A non-empty avatar URL is loaded directly. Otherwise the server is asked by author
			// id and alanAsyncHttpResponseHandler loads the returned URL. With a null author the
			// avatar view keeps its layout default.
			if(article.getAuthor()!=null){
				Author tAuthor=article.getAuthor();
				String avatarUrlString=tAuthor.getAvatar();
				if (avatarUrlString != null && avatarUrlString.length() > 0) {
					Picasso.with(mContext) 			
					.load(avatarUrlString)	
					.into(mImageAvatar);
				} else { //從作者編號取得大頭貼網址
					AsyncHttpClient client = new AsyncHttpClient();
					client.get("http://magazine.example/api/magazine/get_user_avatar/?id="+tAuthor.getAuthorId(), new alanAsyncHttpResponseHandler(mImageAvatar));
				}
			}else{
				Log.e(TAG,"article.getAuthor()==null");
			}

			// The avatar opens AuthorActivity only in the main and search lists. In any other list
			// type it gets no click listener.
			if(listType == Constants.LIST_TYPE_MAIN || listType == Constants.LIST_TYPE_SEARCH){
				mImageAvatar.setOnClickListener(this);
			}
			
			// Cover spans the display width at a 0.606 ratio; for example, a width of 1080 gives a
			// height of (int)654.48 = 654.
			ViewGroup.LayoutParams params = mImageDetail.getLayoutParams();
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			params.width = wm.getDefaultDisplay().getWidth();
			params.height = (int) (params.width * 0.606);
			mImageDetail.setLayoutParams(params);
			
			Picasso.with(mContext).load(article.getCover()).into(mImageDetail);
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			mWebView.setWebViewClient(new SpecialWebViewClient(progressBar));
			mWebView.setWebChromeClient(new SpecialWebChromeClient(progressBar));
		
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			
			// The %d conversion requires getId to return an integer type; any other type makes
			// String.format throw IllegalFormatConversionException.
			contentTask.execute(String.format(fliperArticleDownloadURL, article.getId()));
		} else {
			Log.e(TAG,"article==null");
			mTextTitle.setText("null");
		}
		
		container.addView(mScrollView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		return mScrollView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the scroll view returned by instantiateItem, which isViewFromObject
		// matches by identity.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	private static class SpecialWebChromeClient extends WebChromeClient {
		ProgressBar progressBar;

		public SpecialWebChromeClient(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// WebView reports progress from 0 to 100, the ProgressBar's default range.
			progressBar.setProgress(progress);
		}
	}

	private static class SpecialWebViewClient extends WebViewClient {
		private ProgressBar progressBar;

		public SpecialWebViewClient(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onPageStarted(WebView webview, String url, Bitmap favicon) {
			super.onPageStarted(webview, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean b = false;
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			if (url.startsWith("file:///android_asset/")) {
				b = super.shouldOverrideUrlLoading(view, url);
			} else {
				view.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				progressBar.setVisibility(View.GONE);
				b = true;
			}
			return b;
		}

		@Override
		public void onPageFinished(WebView webview, String url) {
			super.onPageFinished(webview, url);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 網路連線的AsyncTask控制項，注意不可執行於UI主程式
	 * 
	 */
	private class DownloadContentTask extends AsyncTask<String, Void, String> {
		Context myContext;
		WebView tmpWebView;
		Article tmpArticle;
		/**
		 * Read by the page's touch listener. webIsLoaded is set in onPostExecute and the event
		 * flags by the listener, all on the UI thread.
		 */
		boolean webIsLoaded = false;
		boolean event50send = false;
		boolean event100send = false;

		public DownloadContentTask(Context context, WebView webView, Article article) {
			myContext = context;
			tmpWebView = webView;
			tmpArticle = article;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so a page starts with no events sent
			// and the body marked as not loaded.
			webIsLoaded = false;
			event50send = false;
			event100send = false;
		}

		final public String YOUTUBES_PREFIX = "[youtube]https://www.youtube.com/watch?v=";
		final public String YOUTUBE_PREFIX = "[youtube]http://www.youtube.com/watch?v=";
		final public String YOUTUBE2_PREFIX = "[youtube]http://youtu.be/";
		final public String VIVEMO_PREFIX = "[vimeo]http://vimeo.com/";
		final public String EMBEDDED_PREFIX = "<iframe src='https://www.youtube.com/embed/";
		final public String YOUTUBE_POSTFIX = "[/youtube]";
		final public String VIVEMO_POSTFIX = "[/vimeo]";
		final public String EMBEDDED_POSTFIX = "' frameborder='1' width='600' height:auto scrolling='auto'></iframe>";
		final public String EMBEDDED_VIVEMO_PREFIX = "<iframe src='http://player.vimeo.com/video/";
		final public String YOUTUBE_TIMESTAMP = "#t=";
		final public String EMBEDDED_TIMESTAMP = "?start=";

		@Override
		protected String doInBackground(String... urls) {
			String content = null;

			FileReader fReader = null;
			FileWriter fWriter = null;
			BufferedReader bReader = null;
			BufferedWriter bWriter = null;
			File fTmp = null;
			String strLine;
			StringBuilder stringBuilderTmp = new StringBuilder();
			int dWidth,dHeight;
			
			try {
				// 有快取的HTML檔就直接讀取，否則從網路下載內容並寫入快取
				fTmp = new File(myContext.getCacheDir() + "/disk_cache_dir/" + tmpArticle.getId() + ".html");
				if (fTmp.exists()) {
					try {
						fReader = new FileReader(fTmp);
						bReader = new BufferedReader(fReader);

						while ((strLine = bReader.readLine()) != null) {
							stringBuilderTmp.append(strLine).append('\n');
						}
						content = stringBuilderTmp.toString();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					stringBuilderTmp = new StringBuilder();
					// loadString fills the builder with the raw response text for the article URL,
					// which is then parsed as JSON.
					DataManager.getInstance().loadString(urls[0], stringBuilderTmp);
					String temp=stringBuilderTmp.toString();

					WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
					// Embedded players get 60% of the display width and a 4:3 height. For example,
					// a width of 1080 gives 648 by 486.
					dWidth = (int) (wm.getDefaultDisplay().getWidth() * 0.6);
					dHeight = (int) (dWidth * 0.75);
					if(temp!=null){
						JSONObject jsonData = new JSONObject(temp);
						// The JSON "content" field goes through Html.fromHtml and back to a string
						// before the shortcode replacements.
						String contentString = Html.fromHtml(jsonData.getString("content")).toString();
						contentString = contentString.replace(YOUTUBES_PREFIX, EMBEDDED_PREFIX);
						contentString = contentString.replace(YOUTUBE_PREFIX, EMBEDDED_PREFIX);
						contentString = contentString.replace(YOUTUBE2_PREFIX, EMBEDDED_PREFIX);
						contentString = contentString.replace(YOUTUBE_POSTFIX, EMBEDDED_POSTFIX);
						contentString = contentString.replace(YOUTUBE_TIMESTAMP, EMBEDDED_TIMESTAMP);
						contentString = contentString.replace(VIVEMO_PREFIX, EMBEDDED_VIVEMO_PREFIX);
						contentString = contentString.replace(VIVEMO_POSTFIX, EMBEDDED_POSTFIX);
						content = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" + 
								"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\">" + 
								"</head><body>" + 
								"<style>img{width:97%;height:auto;margin:0 auto}iframe{display:block;width:" + dWidth + ";height:" + dHeight + ";margin:0 auto;border:0}</style>"
								 + contentString + "</body></html>";
						// The wrapped page is cached only after a successful parse, so a failed
						// download or bad JSON is retried the next time the page is built.
						fWriter = new FileWriter(fTmp);
						bWriter = new BufferedWriter(fWriter);
						bWriter.write(content);
					}else{
						content=null;
					}
				}
			} catch (Exception ecp) {
				// Network, JSON and file errors all end here. content stays null unless the
				// failure happened during the cache write, in which case the already built page is
				// still returned.
				ecp.printStackTrace();
			} finally {
				// Closing the BufferedWriter flushes the page to the cache file; without it the
				// file could be left empty or partial.
				if (bWriter != null) {
					try {
						bWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bReader != null) {
					try {
						bReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return content;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null or empty result shows the literal text "empty". webIsLoaded is set in both
			// cases, so scroll events can still fire on that page.
			if (result != null && result.length() > 0) {
				tmpWebView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
			} else {
				tmpWebView.loadDataWithBaseURL(null, "empty", "text/html", "utf-8", null);
			}
			webIsLoaded = true;
		}
	}

	/**
	 * Loads an avatar from the lookup reply's JSON "avatar" field into the given ImageView. A
	 * failed request is ignored and the avatar stays as laid out.
	 */
	class alanAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		private ImageView img;

		public alanAsyncHttpResponseHandler(ImageView image) {
			super();
			this.img = image;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The body is decoded with the platform default charset, both for the log line and for
			// parsing.
			Log.d(TAG, "new String(responseBody):" + new String(responseBody));
			try {
				JSONObject bodyJSON = new JSONObject(new String(responseBody));
				Picasso.with(mContext) 			//傳入Context
				.load(bodyJSON.getString("avatar"))	//要加載的URL
				.into(img);				//要顯示的ImageView
			} catch (HttpRequest.HttpRequestException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Like the pull-to-refresh listener, the label uses DataManager's current index for the
		// list type rather than the clicked page.
		GAICategoryStr = "\ufffd@\ufffd\ufffd\ufffds\ufffd\ufffdv";
    	GAIActionStr = "\ufffdI\ufffd\ufffd\ufffd\u597d\ufffd@\ufffd\ufffd\ufffdY\ufffd\ufffd";
    	if (listType == Constants.LIST_TYPE_MAIN) {
    		GAILabelStr = mList.get(mDataManager.getCurrentArticleIndex()).getTitle();
    	} else if (listType == Constants.LIST_TYPE_AUTHOR) {
    		GAILabelStr = mList.get(mDataManager.getCurrentAuthorArticleIndex()).getTitle();
    	} else {
    		GAILabelStr = mList.get(mDataManager.getCurrentSearchArticleIndex()).getTitle();
    	}
    	String logText = "GAI Log: Category: " + GAICategoryStr + ", action: " + GAIActionStr + ", label: " + GAILabelStr;
		Log.d(TAG, logText);
    	googleTracker.send(new HitBuilders.EventBuilder()
        .setCategory(GAICategoryStr)
        .setAction(GAIActionStr)
        .setLabel(GAILabelStr)
        .build());

		// Only listType is passed to AuthorActivity. mContext must be an Activity for the
		// transition call below, or the cast throws.
		Intent intent = new Intent();
		intent.putExtra("listType", listType);
		intent.setClass(mContext, AuthorActivity.class);
		mContext.startActivity(intent);
		//設定自定義的換頁效果 參數1 將新的Activity置入的動畫 參數2將原本的Activity退出的動畫
		((Activity)mContext).overridePendingTransition(R.animator.right_in,R.animator.left_out);

	}
	
	/**
	 * The %d is filled with the article id when a page's download task is started.
	 */
	private static final String fliperArticleDownloadURL = "http://magazine.example/api/article/%d";
}
