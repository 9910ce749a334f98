/*
 * Runs a keyword search over articles and shows the results in a list that can load more when
 * pulled from its end. The article list belongs to the shared DataManager singleton: the adapter
 * draws it, GetDataTask appends to it, and performSearch and onDestroy empty it. A keyboard search
 * clears the list and starts a GetDataTask. A pull from the end starts another task with the
 * stored search text. isLoading, set in onPreExecute and cleared in end, blocks new loads and item
 * clicks while a task runs, and tapping an article opens the viewer, whose result scrolls the list
 * back.
 */
package com.renvarex.fliper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvarex.fliper.data.Article;
import com.renvarex.fliper.data.ArticlesResult;
import com.renvarex.fliper.data.Constants;
import com.renvarex.fliper.data.DataManager;
import com.renvarex.fliper.view.ArticleListViewAdapter;

import java.util.ArrayList;

public class SearchableActivity extends Activity {

	static final String TAG = "SearchableActivity";

	private DataManager mDataManager;
	private RelativeLayout mProgressLayout;

	Intent intent;
	
    private EditText searchText;
    private Button mBackButton;

	private PullToRefreshListView mMainListView;

	/**
	 * Taken once in onCreate; the adapter is built on it and onPostExecute appends each successful
	 * result to it.
	 */
	private ArrayList<Article> mDataManagerSearchArticlesListPtr;

	private ArticleListViewAdapter mMainListAdapter;
	/**
	 * Set in onDestroy so task callbacks that arrive later leave the views alone.
	 */
	private boolean viewIsDestroyed;
	/**
	 * True from onPreExecute until end(); while set, pull refreshes and item clicks are ignored.
	 */
	private boolean isLoading;
	/**
	 * Most recently started task; onCancelled compares against it to tell a replaced task from the
	 * current one.
	 */
	private GetDataTask asyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Constants.dprint(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search);

		mDataManager = DataManager.getInstance();

		mDataManagerSearchArticlesListPtr = mDataManager
				.getSearchArticlesList();

		// Reset here because onPostExecute reads this flag to choose between more pulling and the
		// last-page message.
		mDataManager.setSearchingToEnd(false);

		mProgressLayout = (RelativeLayout)findViewById(R.id.layout_progressbar);
		mProgressLayout.setVisibility(View.GONE);
		
		// initial animImageView
		final ImageView animImageView = (ImageView) findViewById(R.id.ivAnimation);
        animImageView.setBackgroundResource(R.drawable.fliper_loading_animation);
        // Started from a posted Runnable so it runs after the view is laid out, not during
        // onCreate.
        animImageView.post(new Runnable(){
            @Override
            public void run(){
                AnimationDrawable frameAnimation = (AnimationDrawable) animImageView.getBackground();
                frameAnimation.start();
            }});

        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        // EditText
        searchText = (EditText) findViewById(R.id.search_edittext);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
          {
        	// Only the keyboard's search action starts a query; returning false for other actions
        	// leaves them to default handling.
        	if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
        		performSearch();
                return true;
            }
        	return false;
          }
        });

		mMainListView = (PullToRefreshListView) findViewById(R.id.listview_main);

		mMainListView.setMode(Mode.PULL_FROM_END);
    	
		mMainListAdapter = new ArticleListViewAdapter(this,
				mDataManagerSearchArticlesListPtr);
		mMainListView.setAdapter(mMainListAdapter);

		mMainListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.d(TAG, "in onRefresh()");
				
            	// A pull during a running task is ignored; it reuses the stored query, so the new
            	// articles are appended to the current search.
            	if(isLoading == false){
            		asyncTask = new GetDataTask();
            		asyncTask.execute(mDataManager.getSearchTextString());
            	}

			}
		});

		mMainListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Row positions are one past article indices, so position 3 opens article 2;
				// onActivityResult adds the one back. Clicks during a load are ignored.
				if(isLoading == false){
				
					Log.d(TAG,

							"mTestArctilesList.itemClick position="
									+ position
									+ " id="
									+ (mDataManagerSearchArticlesListPtr
											.get(position - 1) == null ? "null"
											: mDataManagerSearchArticlesListPtr
													.get(position - 1).getId()));

					mDataManager.setCurrentSearchArticleIndex(position - 1);

					intent = new Intent();
					intent.setClass(SearchableActivity.this,
							ViewPagerActivity.class);
					intent.putExtra("articleIndex",
							position - 1);
					intent.putExtra("listType",
							Constants.LIST_TYPE_SEARCH);
					// Request code 1 is the only case onActivityResult acts on.
					startActivityForResult(intent, 1);
					overridePendingTransition(R.animator.right_in,
							R.animator.left_out);
				}

			}
		});

		// Pulling stays off until the first search finishes; onPostExecute then sets PULL_FROM_END
		// or DISABLED.
		mMainListView.setMode(Mode.DISABLED);

		viewIsDestroyed = false;
		isLoading = false;
		asyncTask = null;
	}

	@Override
	protected void onResume() {
		Constants.dprint(TAG, "onResume()");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Constants.dprint(TAG, "onDestroy()");
		super.onDestroy();
		// Flag set before cancelling so the task's callbacks skip all view work; the shared search
		// list is then emptied.
		viewIsDestroyed = true;
		if(asyncTask!=null){
			asyncTask.cancel(true);
		}
		DataManager.clearSearchArticles();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Constants.dprint(TAG, "onCreate()");
		super.onActivityResult(requestCode, resultCode, data);
		int index = 0;
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1: {

				// Article index the viewer finished on, default 0; index 4 selects list row 5.
				index = data.getExtras().getInt("articleIndex", 0);
				Constants.dprint(TAG, "onActivityResult="+index);
				mMainListView.getRefreshableView().setSelection(
						index + 1);
				break;
			}
			default:
				break;

			}
		}
	}

	/**
	 * Loads search articles off the UI thread; onPreExecute and onPostExecute run on the UI thread
	 * and switch the loading state on and off around the load.
	 */
	private class GetDataTask extends AsyncTask<String, Void, ArticlesResult> {
		@Override
		protected void onPreExecute() {
			Constants.dprint(TAG, "onPreExecute");
			super.onPreExecute();

			isLoading = true;
			mProgressLayout.setVisibility(View.VISIBLE);
			mMainListAdapter.setIsEnable(false);
		}

		@Override
		protected ArticlesResult doInBackground(String... keywords) {
			Constants.dprint(TAG, "doInBackground");

			// Only the first keyword is read; both callers pass exactly one.
			return mDataManager.loadSearchArticlesData(keywords[0]);
		}

		@Override
		protected void onCancelled() {
			Constants.dprint(TAG, "onCancelled");
			super.onCancelled();

			// A task replaced by a new search leaves the screen to the new one.
			if(viewIsDestroyed==false && asyncTask==this){
				end();
			}
			
		}

		@Override
		protected void onPostExecute(ArticlesResult result) {
			Constants.dprint(TAG, "onPostExecute");
			super.onPostExecute(result);
			try {
			    // After onDestroy no view is touched.
			    if(viewIsDestroyed==false){
			    	// A null result or a status other than SUCCESS shows an alert and adds
			    	// nothing; the list grows only on success.
			    	if(result == null){
			    		Log.e(TAG, "result == null");
			    		new AlertDialog.Builder(SearchableActivity.this)
						.setMessage("result == null, 請檢查網路連線")
						.setPositiveButton(R.string.ok_button, null)
						.show();
			    	}else if(result.status() != Constants.SUCCESS){
			    		Log.e(TAG, "result!=0,"+result.status());
			    		
			    		new AlertDialog.Builder(SearchableActivity.this)
						.setMessage("error: "+result.status()+", 請檢查網路連線")
						.setPositiveButton(R.string.ok_button, null)
						.show();
			    	}else{
	
						mDataManagerSearchArticlesListPtr.addAll(result.getArticles());
			    	}
			    	
			    	// end() first: onRefreshComplete resets the loading row of the mode that is showing.
			    	end();
			    	// When DataManager reports the last page, pulling is switched off and a toast
			    	// says so; otherwise pulling from the end stays available.
			    	if(mDataManager.getSearchingToEnd()){
			    		mMainListView.setMode(Mode.DISABLED);
			    		
			    		Toast.makeText(SearchableActivity.this, 
								"已經到最後一頁了", Toast.LENGTH_LONG).show();
			    	}else{
			    		mMainListView.setMode(Mode.PULL_FROM_END);
			    	}
			    }
			} catch (Exception e) {
				// Any exception from the UI work is printed instead of crashing the activity.
				e.printStackTrace();
			}
		}
		
		/**
		 * Finishes one load: stops the pull indicator, redraws the list from the shared data,
		 * re-enables rows, hides the progress layer and clears isLoading so the next pull or click
		 * is accepted.
		 */
		private void end(){
	    	mMainListView.onRefreshComplete();
			mMainListAdapter.notifyDataSetChanged();
			
			mMainListAdapter.setIsEnable(true);
			mProgressLayout.setVisibility(View.GONE);
			
			isLoading = false;
		}

	}

	private void performSearch(){

        Constants.dprint(TAG, "onClick: search text = " + searchText.getText().toString());
        // Focus is dropped and the soft keyboard hidden before results load.
        searchText.clearFocus();
        InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        // Cancel a running load and clear old results before the new query so pages from
        // different searches never mix.
        if(asyncTask!=null){
        	asyncTask.cancel(true);
        }
        DataManager.clearSearchArticles();
        // Redraws the now empty list at once, before new results arrive.
        mMainListAdapter.notifyDataSetChanged();
        // Stored so later pull-from-end loads repeat the same query.
        mDataManager.setSearchTextString(searchText.getText().toString());

        // Assigned before execute, so a cancelled older task finds asyncTask != this in
        // onCancelled and leaves the screen alone.
        asyncTask = new GetDataTask();
        asyncTask.execute(mDataManager.getSearchTextString());
	}
	
	@Override
    public void onBackPressed() {
		Constants.dprint(TAG, "onBackPressed");
		finish();
        // Uses left_in/right_out, the reverse of the right_in/left_out pair used when opening the
        // viewer.
        overridePendingTransition(R.animator.left_in, R.animator.right_out);
    }
}
