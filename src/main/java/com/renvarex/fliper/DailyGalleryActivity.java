/*
 * Shows the first article returned by DataManager.loadDailyArticlesData. onStart runs a
 * DownloadContentTask, which fetches that article by id off the UI thread and rewrites its content
 * into an HTML page; its onPostExecute then fills the WebView, the title and the cover image. The
 * task and the scroll listener share article, webIsLoaded and the two event flags. The task clears
 * the flags before each load and sets webIsLoaded only after a successful one, so reading events
 * are sent only for loaded content. Pulling to refresh sends a tracker event and closes the screen
 * instead of reloading.
 */
package com.renvarex.fliper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.squareup.picasso.Picasso;
import com.renvarex.fliper.data.Article;
import com.renvarex.fliper.data.ArticlesResult;
import com.renvarex.fliper.data.Constants;
import com.renvarex.fliper.data.DataManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DailyGalleryActivity extends Activity {
	
	private static final String TAG = "DailyGalleryActivity";
	private TextView mTextTitle;
    private Button mBackButton;
    private WebView mWebView;
    private ImageView mImageDetail;
    /**
     * Set in onDestroy and checked by onPostExecute, so a load that finishes late leaves the views
     * alone.
     */
    private boolean viewDestroyed;
    private ProgressBar progressBar;
	/**
	 * The background task writes this, and the UI thread reads it for the title and tracker
	 * labels; it stays null until the first load returns.
	 */
	private Article article;
	private DataManager mDataManager;
    private DownloadContentTask asyncTask;
    // Google analytics
  
    private String GAICategoryStr=null,GAIActionStr=null,GAILabelStr=null;
    /**
     * webIsLoaded gates the scroll tracking, and the two flags make each reading event fire at
     * most once per load, because onPreExecute clears all three.
     */
    private boolean webIsLoaded=false,event50send=false,event100send=false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Constants.dprint(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily_gallery);
		mDataManager = DataManager.getInstance();

		 mBackButton = (Button) findViewById(R.id.back_btn);
		 mBackButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                onBackPressed();
	            }
         });
		
		 final PullToRefreshScrollView mScrollView = (PullToRefreshScrollView) findViewById(R.id.content);				
          
		 ILoadingLayout loadingLayout = mScrollView.getLoadingLayoutProxy();
			Resources res = getResources();
			
			loadingLayout.setPullLabel(res.getString(R.string.pullLabel));
			loadingLayout.setRefreshingLabel(res.getString(R.string.refreshingLabel));	
			loadingLayout.setReleaseLabel(res.getString(R.string.releaseLabel));
			mScrollView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ScrollView>() {

				@Override
				public void onPullEvent(
						PullToRefreshBase<ScrollView> refreshView, PullToRefreshBase.State state,
						PullToRefreshBase.Mode direction) {
				}
			});
			// The refresh gesture acts as a close action: it logs an event labelled with the
			// article title (or "empty"), resets the pull header, then leaves like the back
			// button.
			mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                  
					    GAICategoryStr = "文章閱讀功能使用率";
					    GAIActionStr = "向上滑動關閉文章";
					   
						if(article==null){
							GAILabelStr = "empty";
						}else{
							GAILabelStr = article.getTitle();
						}
						mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr, GAILabelStr);
						
						refreshView.onRefreshComplete();
						onBackPressed();
				}
			});
			
			mTextTitle = (TextView) mScrollView.findViewById(R.id.textview_detail_title);
			// Returning false leaves every touch to the ScrollView, so this listener only
			// observes. contentHeight is the full height of the scrolled child.
			mScrollView.getRefreshableView().setOnTouchListener(new View.OnTouchListener(){
                 @Override
				 public boolean onTouch(View v, MotionEvent event) {
					int scrollY = v.getScrollY();
					int height = v.getHeight();
					int contentHeight = ((ScrollView) v).getChildAt(0).getHeight();
					if(webIsLoaded){
	    			// With height 1000 and contentHeight 3000, the half event needs scrollY above
	    			// 450 (scrollY + 1050 - 1500 > 0), and the full event needs scrollY of at
	    			// least 1950. Because of the else-if, one touch sends at most one event, so a
	    			// jump to the bottom sends the half event first and the full event on a later
	    			// touch.
	    			if (!event50send && scrollY + height + 50 - contentHeight / 2 > 0) {
	        			GAICategoryStr = "文章瀏覽率";
					    GAIActionStr = "看完半篇文章";
					    
				
					    if(article==null){
						   GAILabelStr = "empty";
					    }else{
						   GAILabelStr = article.getTitle();
					    }
					    mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr, GAILabelStr);
		                event50send = true;
	                    } else if (!event100send && scrollY + height + 50 - contentHeight >= 0) {
	    
		        	GAICategoryStr = "文章瀏覽率";
				    GAIActionStr = "看完整篇文章";
				    
			
				    GAILabelStr = article==null ? "empty" : article.getTitle();
				    mDataManager.sendGoogleTracker(GAICategoryStr, GAIActionStr, GAILabelStr);
		        	event100send = true;
	                 }
	     			}
					
					return false;
				  }
				
				  });
 
		    mWebView = (WebView) mScrollView.findViewById(R.id.webview_detail);
		
		    mImageDetail = (ImageView) mScrollView.findViewById(R.id.image_detail);
	        progressBar = (ProgressBar) mScrollView.findViewById(R.id.progressBar);
	        ViewGroup.LayoutParams params = mImageDetail.getLayoutParams();
		
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			
	        // Full width and 90% of display height, e.g. 1080 by 1920 gives a 1080 by 1728 box
	        // that CENTER_CROP fills.
	        params.width = display.getWidth();
	        Log.d(TAG, "display.getHeight()="+display.getHeight());
	        params.height = (int) (display.getHeight() * 0.9);
	        mImageDetail.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        mImageDetail.setLayoutParams(params);		

			WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			// Both clients share progressBar: the chrome client writes progress into it, and the
			// view client shows and hides it.
			mWebView.setWebViewClient(new SpecialWebViewClient(progressBar));
			mWebView.setWebChromeClient(new SpecialWebChromeClient(progressBar));
			settings.setPluginState(WebSettings.PluginState.ON);
			
			viewDestroyed = false;
            asyncTask = null;
		
	}	
	@Override
    public void onBackPressed() {
        Constants.dprint(TAG, "onBackPressed");
        finish();            
        overridePendingTransition(R.animator.left_in, R.animator.right_out);
    }
	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// A new task starts on every onStart, so returning to the screen reloads the article and
		// re-arms the reading events.
		asyncTask = new DownloadContentTask(
                DailyGalleryActivity.this,mWebView);
                asyncTask.execute();
	}
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}
	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// A cancelled AsyncTask receives onCancelled instead of onPostExecute.
		viewDestroyed = true;
		if (asyncTask != null) {
			asyncTask.cancel(true);
		}
	}
	
	 /**
	  * Declared non-static so it can read and write the activity's article, flags and
	  * mDataManager.
	  */
	 private class DownloadContentTask extends AsyncTask<Void, Void, String> {
	        Context myContext;
	        WebView tmpWebView;
	        Article tmpArticle;

	 /**
	  * Pairs used by doInBackground: each opening video tag becomes the start of an embed iframe,
	  * and each closing tag becomes the shared iframe end. This leaves the video id at the end of
	  * the src value.
	  */
	 public final  String YOUTUBES_PREFIX = "[youtube]https://www.youtube.com/watch?v=";
	 public final  String YOUTUBE_PREFIX = "[youtube]http://www.youtube.com/watch?v=";
	 public final  String YOUTUBE2_PREFIX = "[youtube]http://youtu.be/";
	 public final  String VIVEMO_PREFIX = "[vimeo]http://vimeo.com/";
	 public final  String EMBEDDED_PREFIX = "<iframe src='https://www.youtube.com/embed/";
	 public final  String YOUTUBE_POSTFIX = "[/youtube]";
	 public final  String VIVEMO_POSTFIX = "[/vimeo]";
	 public final  String EMBEDDED_POSTFIX = "' frameborder='1' width='600' height:auto scrolling='auto'></iframe>";
	 public final  String EMBEDDED_VIVEMO_PREFIX = "<iframe src='http://player.vimeo.com/video/";
	 public final  String YOUTUBE_TIMESTAMP = "#t=";
	 public final  String EMBEDDED_TIMESTAMP = "?start=";
	 	  

	        public DownloadContentTask(Context context, WebView webView) {
	            super();
	            myContext = context;
	            tmpWebView = webView;
	        }

	        @Override
	        protected void onPreExecute() {
	        	Constants.dprint(TAG, "onPreExecute");
	            super.onPreExecute();
	            // Runs on the UI thread before the download and clears tracking state so a reload
	            // counts half and full reads afresh.
	            webIsLoaded=false;
	            event50send=false;
	            event100send=false;
	        }

	        @Override
	        protected String doInBackground(Void... params) {
	        	Constants.dprint(TAG, "doInBackground");
	            HttpGet httpGetRequest;
	            try {
	            	// Returns null for a non-success status. An empty list, or a network or JSON
	            	// failure, throws into the catch below, which also returns null.
	            	ArticlesResult ar=mDataManager.loadDailyArticlesData();
	    			if(ar.status() != Constants.SUCCESS)
	    				return null;
	    			 article = ar.getArticles().get(0);
	    			
					// The body is read fully into a string before the client's connection manager
					// is shut down.
					httpGetRequest = new HttpGet(String.format(
			                "http://magazine.example/api/article/%d",
			                article.getId()));
					DefaultHttpClient mHttpClient = new DefaultHttpClient();

					HttpResponse mHttpResponse = mHttpClient
							.execute(httpGetRequest);


					String temp= EntityUtils.toString(mHttpResponse.getEntity());
					mHttpClient.getConnectionManager().shutdown();
					
					WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					// Each iframe is 60% of the display width with a 4:3 shape, e.g. a 1080-wide
					// display gives 648 by 486.
					int dWidth = (int) (display.getWidth() * 0.6);
		        	int dHeight = (int) (dWidth * 0.75);
			        String html;		        
			        if (temp != null) {
			        	JSONObject jsonP = new JSONObject(temp);
        		        String contentString= jsonP.getString("content");
        		       
		                // Reduces the content to plain text, dropping tags and decoding entities,
		                // so the literal tag strings below can match.
		                contentString= Html.fromHtml(contentString).toString();
		                contentString = contentString.replace(YOUTUBES_PREFIX, EMBEDDED_PREFIX);
		                contentString = contentString.replace(YOUTUBE_PREFIX, EMBEDDED_PREFIX);
		                contentString = contentString.replace(YOUTUBE2_PREFIX, EMBEDDED_PREFIX);
		                contentString = contentString.replace(YOUTUBE_POSTFIX, EMBEDDED_POSTFIX);
		                // Applies to every "#t=" in the text, e.g. an id followed by "#t=30"
		                // becomes the id followed by "?start=30".
		                contentString = contentString.replace(YOUTUBE_TIMESTAMP, EMBEDDED_TIMESTAMP);
		                contentString = contentString.replace(VIVEMO_PREFIX, EMBEDDED_VIVEMO_PREFIX);
		                contentString = contentString.replace(VIVEMO_POSTFIX, EMBEDDED_POSTFIX);
		                // Wraps the text in a UTF-8 page with a device-width viewport, scales
		                // images to 97% width and gives every iframe the dWidth by dHeight box.
		                html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0\"></head><body><style>img{width:97%;height:auto;margin:0 auto}iframe{display:block;width:"+dWidth+";height:"+dHeight+";margin:0 auto;border:0}</style>"
		             + contentString
		             + "</body></html>";
					
		        
					return html;
		            } else {
		            	return null;
		                
		            }
					
	            } catch (Exception e) {
	            	 e.printStackTrace();	            	
	            }
	            
	            return null;
	        }

	        @Override
	        protected void onCancelled() {
	        	Constants.dprint(TAG, "onCancelled");
	            super.onCancelled();
	        }

	        @Override
	        protected void onPostExecute(String result) {
	        	Constants.dprint(TAG, "onPostExecute");
	            super.onPostExecute(result);
                try {
			       // On a null or empty result, the page shows an error text and the title reads
			       // "null". article becomes an empty Article so later labels still call getTitle,
			       // and webIsLoaded stays false, so no reading events are sent.
			       if (!viewDestroyed) {
                       if (result != null && result.length() > 0 && article != null) {
		                    // A null base URL renders the string directly; Picasso loads the cover
		                    // into the header image asynchronously.
		                    tmpWebView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
		                    mTextTitle.setText(article.getTitle());
		                    Picasso.with(myContext).load(article.getCover()).into(mImageDetail); 
		                    webIsLoaded=true;
		                } else {
		                    tmpWebView.loadDataWithBaseURL(null, "網路讀取資料出現錯誤", "text/html", "utf-8", null);
		                    mTextTitle.setText("null");
		                    article = new Article();
		                }
	            	}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        
	           
	        }
	    }
	 
	 private static class SpecialWebViewClient extends WebViewClient {
		    private ProgressBar progressBar;

		    public SpecialWebViewClient(ProgressBar progressBar) {
		        this.progressBar = progressBar;
		    }
		    
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        super.onPageStarted(view, url, favicon);
		    }

		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        boolean ret;
		        progressBar.setVisibility(View.VISIBLE);
		        progressBar.setProgress(0);
		        if (url.startsWith("file:///android_asset/")) {
		            ret = super.shouldOverrideUrlLoading(view, url);
		        } else {
		            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		            progressBar.setVisibility(View.GONE);
		            ret = true;
		        }
		        return ret;
		    }

		    @Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        progressBar.setVisibility(View.GONE);
		    }
		}
	 
	 private static class SpecialWebChromeClient extends WebChromeClient {
		    ProgressBar progressBar;

		    public SpecialWebChromeClient(ProgressBar progressBar) {
		        this.progressBar = progressBar;
		    }

		    @Override
		    public void onProgressChanged(WebView view, int newProgress) {
		        // newProgress runs from 0 to 100; visibility is left to SpecialWebViewClient.
		        progressBar.setProgress(newProgress);
		    }
		}
	
}
