/*
 * Shows one author's profile and article list. The author is taken from the shared DataManager,
 * either from the search results or from the main list depending on the "listType" extra. The list
 * view is bound to DataManager's author article list, which a background GetDataTask fills when it
 * is empty. A tapped article opens the pager with request code 1, and the returned index scrolls
 * the list back to that article. The viewDestroyed flag keeps task callbacks from touching views
 * after onDestroy.
 */
package com.renvarex.fliper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.renvarex.fliper.data.Article;
import com.renvarex.fliper.data.ArticlesResult;
import com.renvarex.fliper.data.Author;
import com.renvarex.fliper.data.Constants;
import com.renvarex.fliper.data.DataManager;
import com.renvarex.fliper.data.HttpRequest;
import com.renvarex.fliper.view.ArticleListViewAdapter;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorActivity extends Activity {
	static final String TAG = "AuthorActivity";
	
	private DataManager mDataManager;    
    /**
     * Shared list owned by DataManager; the adapter shows it directly, so the task fills it in
     * place and then calls notifyDataSetChanged.
     */
    private ArrayList<Article> mDataManagerAuthorArticlesListPtr;
    private ListView mListView;	
    private GetDataTask asyncTask;
    private ArticleListViewAdapter mListAdapter;
	private RelativeLayout mProgressLayout;
	private TextView mTextAbout;
    /**
     * Set in onDestroy and checked by both task callbacks before they update any view.
     */
    private boolean viewDestroyed;
	private Button mBackButton;
    /**
     * Defaults to LIST_TYPE_MAIN; it picks the author source in onStart and is passed on to
     * loadAuthorArticlesData.
     */
    private int listType;   
	private Author authorObj;
	private String GAICategoryStr = null;
	private String GAIActionStr = null;
	private String GAILabelStr = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Constants.dprint(TAG, "onCreate()");   	
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.author);

        mDataManager = DataManager.getInstance();	
        mDataManagerAuthorArticlesListPtr = mDataManager.getAuthorArticlesList();
        Intent intent = getIntent();        
        listType = intent.getIntExtra("listType", Constants.LIST_TYPE_MAIN);
		mProgressLayout=(RelativeLayout)findViewById(R.id.layout_progressbar);
	
		final ImageView animImageView = (ImageView) findViewById(R.id.ivAnimation);
		animImageView.setBackgroundResource(R.drawable.fliper_loading_animation);
		// Posting defers start() until the view's message queue runs, after the view is attached,
		// rather than starting the frame animation during onCreate.
		animImageView.post(new Runnable(){
			@Override
			public void run() {
				AnimationDrawable frameAnimation =(AnimationDrawable) animImageView.getBackground();
				frameAnimation.start();
			}
		});
		
		mBackButton = (Button) findViewById(R.id.back_btn);
		mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onBackPressed();
            }
        });
		
        mListView = (ListView)findViewById(R.id.listview_author);
        mListAdapter = new ArticleListViewAdapter(AuthorActivity.this, mDataManagerAuthorArticlesListPtr);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GAICategoryStr = "作者瀏覽率";
				GAIActionStr = "點擊文章連結";
				// Reads the title from DataManager's list at the adapter position, since both
				// index the same list.
				GAILabelStr = mDataManager.getAuthorArticlesList().get(position).getTitle();
				mDataManager.sendGoogleTracker(GAICategoryStr,GAIActionStr,GAILabelStr);
            	// The index is stored in DataManager and also sent as an extra; request code 1
            	// matches the case handled in onActivityResult.
            	mDataManager.setCurrentAuthorArticleIndex(position);
            	Intent intent = new Intent();    
        		intent.setClass(AuthorActivity.this, ViewPagerActivity.class);
        		intent.putExtra("articleIndex", position);
        		intent.putExtra("listType", Constants.LIST_TYPE_AUTHOR);
        		AuthorActivity.this.startActivityForResult(intent, 1);        		
        		overridePendingTransition(R.animator.right_in, R.animator.left_out);
            }
        });
		        
        viewDestroyed = false;
        asyncTask = null;
    }	
 
    @Override
    protected void onStart() {
    	Constants.dprint(TAG, "onStart()");    	
    	super.onStart();
    	
    	final ImageView mImageAvatar = (ImageView) findViewById(R.id.image_author);
    	final TextView mTextTitle = (TextView) findViewById(R.id.text_author_title);
    	mTextAbout = (TextView) findViewById(R.id.text_author_about);
    	
    	// Any list type other than main or author is treated as search, so the author comes from
    	// the search list at the current search index.
    	if (listType != Constants.LIST_TYPE_MAIN && listType != Constants.LIST_TYPE_AUTHOR) {
    		authorObj = mDataManager.getSearchArticlesList().get(mDataManager.getCurrentSearchArticleIndex()).getAuthor();    		    		
        	
    		// search results carry no avatar, so it is fetched from the server
    		AsyncHttpClient client = new AsyncHttpClient();  
			// On success the handler parses the reply and loads its avatar into the image view.
			client.get("http://magazine.example/api/mag/get_user_avatar/?id=" + authorObj.getAuthorId(),new alanAsyncHttpResponseHandler(mImageAvatar));
    	} else {
    		// Main and author lists already carry the avatar address, so Picasso loads it
    		// directly.
    		authorObj = mDataManager.getArticlesList().get(mDataManager.getCurrentArticleIndex()).getAuthor();
    		Picasso.with(this).load(authorObj.getAvatar()).into(mImageAvatar);
    	}
    	
    	mTextTitle.setText(authorObj.getDisplayName());   	
    }
    
    @Override
    protected void onResume() {
    	Constants.dprint(TAG, "onResume()");    	
        super.onResume();   
        // A list filled earlier is reused, so returning from the pager does not fetch again.
        // onStart has already set authorObj, which end() reads.
        if (mDataManagerAuthorArticlesListPtr.size() == 0) {
        	asyncTask = new GetDataTask();
        	asyncTask.execute();
        }        
    }
    
    @Override
    protected void onDestroy() {
    	Constants.dprint(TAG, "onDestroy()");
    	super.onDestroy();
    	// Setting the flag first means a later onCancelled or onPostExecute skips all view
    	// updates.
    	viewDestroyed = true;
    	if (asyncTask != null)
    		asyncTask.cancel(true);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Constants.dprint(TAG, "onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);
    	// Only a RESULT_OK reply is used; a missing "articleIndex" extra gives 0, so the list
    	// scrolls to the top.
    	if (resultCode == RESULT_OK) {
    		int index;
    		switch (requestCode) {    		
                case 1:
                	index = data.getExtras().getInt("articleIndex", 0);
                    Log.d(TAG, "onActivityResult=" + index);
                    mListView.setSelection(index);
                break;
    		}
    	}
        
    }
    
    @Override
    public void onBackPressed() {
        Constants.dprint(TAG, "onBackPressed");
        finish();
        overridePendingTransition(R.animator.left_in, R.animator.right_out);
        
    }
    
    private class GetDataTask extends AsyncTask<Void,Void,ArticlesResult> {       
        @Override
        protected void onPreExecute() {
        	Constants.dprint(TAG, "onPreExecute");
            super.onPreExecute();
            // The progress overlay stays visible until end() hides it.
            mProgressLayout.setVisibility(View.VISIBLE);
        }
        @Override
        protected ArticlesResult doInBackground(Void...params) {
        	Constants.dprint(TAG, "doInBackground");	
            // Runs off the main thread; listType is passed on to loadAuthorArticlesData.
            return mDataManager.loadAuthorArticlesData(listType);
        }
        @Override
        protected void onCancelled() {
        	Constants.dprint(TAG, "onCancelled");
        	super.onCancelled();
        	// A cancel while the activity is still alive still refreshes the list and hides the
        	// progress overlay.
        	if (!viewDestroyed) {
        		end();
        	}
        }
        @Override
        protected void onPostExecute(ArticlesResult result) {
        	Constants.dprint(TAG, "onPostExecute");
            super.onPostExecute(result);     
            try {
            
	            if (!viewDestroyed) {
	            if (result == null) {
	            	Log.e(TAG, "result == null");
	            	new AlertDialog.Builder(AuthorActivity.this).setMessage("result == null, 請檢查網路連線").setPositiveButton(R.string.ok_button, null).show();
            	} else {            		            	
	            	if (result.status() != Constants.SUCCESS) {
	            		Log.e(TAG, "result!=0," + result.status());
	            		new AlertDialog.Builder(AuthorActivity.this).setMessage("error: " + result.status() + ", 請檢查網路連線").setPositiveButton(R.string.ok_button, null).show();	            		
	            	} else {
		            	// Start index is the result's offset minus its count; for offset 20 and
		            	// num 10, three returned articles land at indices 10, 11 and 12.
		            	int offset = result.offset() - result.num();
		            	int num = result.getArticles().size();
		            	DataManager.clearAuthorArticles();
		            	for (int i = 0; i < num; i++) {
		            		final Article apt = result.getArticles().get(i);
		            		final int indx = offset + i;
		            		// Indices already in the list are replaced with set, and later ones
		            		// are inserted with add at that index.
		            		if (indx < mDataManagerAuthorArticlesListPtr.size()) {
		            			try {
		            			mDataManagerAuthorArticlesListPtr.set(indx, apt);
		            			}catch (Exception e) { 
		            				e.printStackTrace();
		            			}          	
		            		}
		            		else
		            			mDataManagerAuthorArticlesListPtr.add(indx, apt);          	          
		            	}     	     
	            	}
            	}	           
            	// Runs for a null result, an error status and a success alike, so the overlay is
            	// hidden in every case while the view exists.
            	end();
            }
            } catch (Exception e) {
            	// Any exception thrown while updating the list or dialogs is only printed.
            	e.printStackTrace();
            }
        }
        
        /**
         * Reads authorObj, which onStart sets before onResume can start the task.
         */
        private void end() {
            mListAdapter.notifyDataSetChanged();
            mTextAbout.setText(authorObj.getAbout());
          	mProgressLayout.setVisibility(View.GONE);
        }
    }
	/**
	 * Response handler for the avatar request; it keeps the target image view passed in by
	 * onStart.
	 */
	class alanAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		private ImageView img;
	    public alanAsyncHttpResponseHandler(ImageView img) {
	        this.img = img;
	    }
	   @Override
	    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			Log.d(TAG,"new String(responseBody):" + new String(responseBody));
			JSONObject bodyJSON = null;
			try {
				// The body is decoded with the platform default charset; its "avatar" string must
				// exist, or getString throws a JSONException, which is printed.
				bodyJSON = new JSONObject(new String(responseBody));
				Picasso.with(AuthorActivity.this).load(bodyJSON.getString("avatar")).into(img);
	            
			} catch (HttpRequest.HttpRequestException e) {					
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
