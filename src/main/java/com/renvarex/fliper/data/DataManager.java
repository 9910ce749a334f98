/*
 * Loads articles from the magazine's JSON API over HTTP and keeps three shared lists: the category
 * feed, one author's articles and search results, each with its own current index. loadString
 * fetches a response body and follows redirects. Each load method turns that body into an
 * ArticlesResult whose status is SUCCESS or a negative Constants code, and the caller decides
 * which list to fill. loadAuthorArticlesData reads the current index into the main or search list,
 * so that list and index must be set first. The class also holds a kilobyte-sized bitmap LruCache
 * and an optional analytics Tracker.
 */
package com.renvarex.fliper.data;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	static final String TAG = "DataManager";

	/**
	 * Created lazily by getInstance and discarded by destroyInstance. The lists are static, but
	 * each new instance's constructor reassigns them.
	 */
	private static DataManager sInstance;
	private static ArrayList<Article> sArticlesList;
	private static ArrayList<Article> sAuthorArticlesList;
	private static ArrayList<Article> sSearchArticlesList;

	/**
	 * Position of the item being viewed in each list. loadAuthorArticlesData reads the main or
	 * search index to choose the author.
	 */
	private int mCurrentArticleIndex;
	private int mCurrentAuthorArticleIndex;
	private int mCurrentSearchArticleIndex;
	/**
	 * Stored for callers only. The load methods take their own num and offset arguments instead.
	 */
	private int mNum;
	private int mOffset;
	/**
	 * Index into categoryText. Starting at 1 selects "home", and loadArticlesData builds its URL
	 * from mCurrentCategoryIndex.
	 */
	private int mInitCategoryIndex;
	private int mCurrentCategoryIndex;
	private LruCache<String, Bitmap> mMemoryCache;
	private Tracker googleTracker = null;
	/**
	 * Becomes true once a search response reports its last page. It is reset to false at the start
	 * of each search load.
	 */
	private boolean searchingToEnd = false;
	private String searchTextString = null;

	private DataManager() {
		sArticlesList = new ArrayList<Article>();
		sAuthorArticlesList = new ArrayList<Article>();
		sSearchArticlesList = new ArrayList<Article>();

		mCurrentArticleIndex = 0;
		mCurrentAuthorArticleIndex = 0;
		mCurrentSearchArticleIndex = 0;

		mNum = 5;
		mOffset = 0;
		mInitCategoryIndex = 1;
		mCurrentCategoryIndex = mInitCategoryIndex;
		mMemoryCache = null;
		googleTracker = null;
		searchTextString = null;

		// Must run here because the bitmap cache methods dereference mMemoryCache without a null
		// check.
		initMemCache();
	}

	/**
	 * Synchronized so that two threads cannot both see null and build two instances, each of which
	 * would reassign the static lists.
	 */
	public static synchronized  DataManager getInstance( ) {
		if (sInstance == null )
			sInstance = new DataManager();

		return sInstance;
	}

	/**
	 * Clears each list before dropping it so that every article's bitmap is recycled. The next
	 * getInstance call builds fresh lists.
	 */
	public static synchronized void destroyInstance( ) {
		clearArticles();
		sArticlesList = null;
		clearAuthorArticles();
		sAuthorArticlesList = null;
		clearSearchArticles();
		sSearchArticlesList = null;
		sInstance = null;
	}

	public static void clearArticles() {
		clearArticlesPtr(sArticlesList);
	}

	public static void clearAuthorArticles() {
		clearArticlesPtr(sAuthorArticlesList);
	}

	public static void clearSearchArticles() {
		clearArticlesPtr(sSearchArticlesList);
	}

	/**
	 * A null list is skipped, so clearing after destroyInstance does nothing. Each article's
	 * bitmap is recycled, then the list is emptied but kept.
	 */
	private static void clearArticlesPtr(ArrayList<Article> ptr) {
		if (ptr != null) {
			for (Article article : ptr) {
				article.destroy(true);
			}
			ptr.clear();
		}
	}

	private final static String fliperCategoryURL =
		"https://magazine.example/api/category/%s/?num=%d&offset=%d";

	private final static String fliperAuthorUrl =
		"https://magazine.example/api/author/%d/";

	private final static String fliperDailyArticle =
		"https://magazine.example/api/flipermag/get_daily_gallery_post/";

	private final static String fliperSearchURL = 
		"https://magazine.example/api/flipermag/get_search_results/?search=%s&page=%d&count=%d";	

	/**
	 * Path segments for the category URL, chosen by mCurrentCategoryIndex. Valid indexes run from
	 * 0 to 8.
	 */
	private String[] categoryText = {
			"category",
			"home",
			"culture",
			"design",
			"art",
			"photography",
			"science_tech",
			"fashion",
			"life"
	};

	/* 
	 * return int: the error result (negative means error)
	 * parameter: (1) the url adress for loading 
	 * 			(2) the string reference for saving result
	 */
	public int loadString(String urlString, StringBuilder sb) {
		// The result text is appended to sb, and a redirect appends into the same builder, so
		// callers pass a fresh one and read it only on SUCCESS.
		int err = Constants.SUCCESS;
		try {
			Constants.dprint(TAG, "loadString(), urlString=" + urlString);

			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.connect();

			// On 301 or 302 the request is repeated against the Location header's URL, and that
			// call's result is returned.
			switch ( conn.getResponseCode() ) {
			case HttpURLConnection.HTTP_MOVED_PERM:
			case HttpURLConnection.HTTP_MOVED_TEMP:
				// Location may be relative, so it is resolved against the request URL before the
				// recursive call.
				URL location = new URL(url, conn.getHeaderField("Location"));
				Log.i(TAG, "HTTP redirects to" + location.toString());
				err = loadString(location.toString(), sb);
				break;
			default: {
				// Any status other than 200 returns ERROR_LOAD_DATA_HTTP_STATUS without reading
				// the body.
				if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK ) {
					Log.e(TAG, "Server returned HTTP " + conn.getResponseCode()
							+ " " + conn.getResponseMessage());
					err = Constants.ERROR_LOAD_DATA_HTTP_STATUS;
					break;
				}

				/* Obtained the desired string onto the string buffer */
				BufferedReader reader = new BufferedReader(
						new InputStreamReader( conn.getInputStream(), "UTF-8" ) );

				// Only the first line of the body is read, so the whole JSON response is expected
				// on one line.
				sb.append(reader.readLine());
				reader.close();
			}
			}	    	
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			err = Constants.ERROR_LOAD_DATA_MALFORMED_URL_EXCEPTION;
		} catch (IOException e) {
			e.printStackTrace();
			err = Constants.ERROR_LOAD_DATA_IO_EXCEPTION;
		} catch (Exception e) {
			e.printStackTrace();
			err = Constants.ERROR_LOAD_DATA_EXCEPTION;
		}

		return err;
	}

	/* 
	 * return ArticlesResult: the loaded articles and the result status (negative means error)
	 * parameter: (1) num of articles 
	 * 			(2) offset
	 */
	public ArticlesResult loadArticlesData(int index, int num, int offset) {
		Constants.dprint(TAG, "loadArticlesData()");

		ArticlesResult articlesResult = new ArticlesResult();
		// With category index 1, num 5 and offset 0, the path ends
		// category/home/?num=5&offset=0&Time= followed by the current milliseconds, which makes
		// every request URL distinct. A category index outside 0 to 8 throws here, before the try
		// block.
		String urlString = String.format(fliperCategoryURL +
				"&Time=" + System.currentTimeMillis(),
				categoryText[mCurrentCategoryIndex], num, offset);

		StringBuilder response = new StringBuilder();
		try {
			// A failed fetch returns at once with loadString's negative code and an empty list.
			articlesResult.status(loadString(urlString, response));
			if (articlesResult.status() != Constants.SUCCESS) return articlesResult;

			/* To get all JSON data */
			JSONObject jsonData = new JSONObject(response.toString());

			JSONArray articlesJSON = jsonData.getJSONArray("articles");
			// num and offset come from the response, not from the arguments.
			articlesResult.num(jsonData.getInt("num"));
			articlesResult.offset(jsonData.getInt("offset"));

			// A missing key throws JSONException and sets the status to -1001. Articles added
			// before the failure stay in the result list.
			for (int i = 0; i < articlesJSON.length(); i++) {
				JSONObject jsonArticle = articlesJSON.getJSONObject(i);

				/* construct current article's value */
				Article article = new Article();
				article.setId(jsonArticle.getInt("id"));
				// Html.fromHtml strips markup and decodes entities, e.g. "Art &amp; Life" becomes
				// "Art & Life".
				article.setTitle(Html.fromHtml(jsonArticle.getString("title")).toString());
				article.setUrl(jsonArticle.getString("url"));
				article.setExcerpt(Html.fromHtml(jsonArticle.getString("excerpt")).toString());
				article.setCover(encodeURLString(jsonArticle.getString("cover")));
				article.setDate(jsonArticle.getString("date"));

				article.setTags(jsonArticle.getString("tags"));
				article.printArticle();

				// The author field is read as text and parsed as its own object. A new Author is
				// built for each article, so articles never share one.
				JSONObject jsonAuthor = new JSONObject(jsonArticle.getString("author"));
				Author author = new Author();
				author.setAuthorId(jsonAuthor.getInt("id"));
				author.setUsername(jsonAuthor.getString("username"));
				author.setDisplayName(Html.fromHtml(jsonAuthor.getString("display_name")).toString());
				author.setAvatar(encodeURLString(jsonAuthor.getString("avatar")));
				author.setUrl(jsonAuthor.getString("url"));
				author.printAuthor();

				article.setAuthor(author);
				articlesResult.addArticle(article);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			articlesResult.status(Constants.ERROR_LOAD_JSON_EXCEPTION);
		} catch (Exception e) {
			articlesResult.status(Constants.ERROR_LOAD_EXCEPTION);
		}

		return articlesResult;
	}

	public ArticlesResult loadAuthorArticlesData(int listType) {
		Constants.dprint(TAG, "loadAuthorArticlesData()");

		// Resets the author-list position before loading, whatever the outcome.
		setCurrentAuthorArticleIndex(0);

		Author tAuthor = null;

		// MAIN and AUTHOR take the author from the main list at mCurrentArticleIndex, and any
		// other type takes it from the search list. An index outside the list throws before the
		// try block, so the caller sees the exception.
		if (listType == Constants.LIST_TYPE_MAIN ||
				listType == Constants.LIST_TYPE_AUTHOR) {
			tAuthor = sArticlesList.get(mCurrentArticleIndex).getAuthor();
		} else {
			tAuthor = sSearchArticlesList.get(mCurrentSearchArticleIndex).getAuthor();
		}

		ArticlesResult articlesResult = new ArticlesResult();
		// Only the author's id goes into the URL. Id 12, for example, gives author/12/?Time=
		// followed by the current milliseconds.
		String urlString = String.format(fliperAuthorUrl +
				"?Time=" + System.currentTimeMillis(), tAuthor.getAuthorId());

		StringBuilder response = new StringBuilder();
		try {
			articlesResult.status(loadString(urlString, response));
			if (articlesResult.status() != Constants.SUCCESS) return articlesResult;

			/* To get all JSON data */
			JSONObject jsonData = new JSONObject(response.toString());

			// Writes about onto the Author held by the selected list entry, so the text persists
			// there. The Authors built below for each article do not get it.
			tAuthor.setAbout(Html.fromHtml(jsonData.getString("about")).toString());

			// This response sets no num or offset, so both stay UNSET in the result.
			JSONArray articlesJSON = jsonData.getJSONArray("articles");

			for (int i = 0; i < articlesJSON.length(); i++) {
				JSONObject jsonArticle = articlesJSON.getJSONObject(i);

				/* construct current article's value */
				Article article = new Article();
				article.setId(jsonArticle.getInt("id"));
				article.setTitle(Html.fromHtml(jsonArticle.getString("title")).toString());
				article.setUrl(jsonArticle.getString("url"));
				article.setExcerpt(Html.fromHtml(jsonArticle.getString("excerpt")).toString());
				article.setCover(encodeURLString(jsonArticle.getString("cover")));
				article.setDate(jsonArticle.getString("date"));

				article.setTags(jsonArticle.getString("tags"));
				article.printArticle();

				JSONObject jsonAuthor = new JSONObject(jsonArticle.getString("author"));

				Author author = new Author();
				author.setAuthorId(jsonAuthor.getInt("id"));
				author.setUsername(jsonAuthor.getString("username"));
				author.setDisplayName(Html.fromHtml(jsonAuthor.getString("display_name")).toString());
				author.setAvatar(encodeURLString(jsonAuthor.getString("avatar")));
				author.setUrl(jsonAuthor.getString("url"));
				author.printAuthor();

				article.setAuthor(author);
				articlesResult.addArticle(article);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			articlesResult.status(Constants.ERROR_LOAD_JSON_EXCEPTION);
		} catch (Exception e) {
			articlesResult.status(Constants.ERROR_LOAD_EXCEPTION);
		}

		return articlesResult;
	}

	public ArticlesResult loadDailyArticlesData() {
		Constants.dprint(TAG, "loadDailyArticlesData()");

		ArticlesResult articlesResult = new ArticlesResult();
		// A fixed URL with no Time parameter, unlike the other loads.
		String urlString = fliperDailyArticle;

		StringBuilder response = new StringBuilder();
		try {
			articlesResult.status(loadString(urlString, response));
			if (articlesResult.status() != Constants.SUCCESS) return articlesResult;

			/* To get all JSON data */
			JSONObject jsonData = new JSONObject(response.toString());

			// Only the first post is read, so num and offset are fixed at 1 and 0. An empty posts
			// array throws JSONException and gives status -1001.
			JSONArray articlesJSON = jsonData.getJSONArray("posts");
			articlesResult.num(1);
			articlesResult.offset(0);

			{
				JSONObject jsonArticle = articlesJSON.getJSONObject(0);

				/* construct current article's value */
				Article article = new Article();
				article.setId(jsonArticle.getInt("id"));
				article.setTitle(Html.fromHtml(jsonArticle.getString("title")).toString());
				article.setUrl(jsonArticle.getString("url"));
				article.setExcerpt(Html.fromHtml(jsonArticle.getString("excerpt")).toString());
				// The cover comes from the first attachment's post-thumbnail image URL. No author
				// is set, so getAuthor returns null for this article.
				article.setCover(encodeURLString(jsonArticle.getJSONArray("attachments")
						.getJSONObject(0).getJSONObject("images")
						.getJSONObject("post-thumbnail").getString("url")));
				article.setDate(jsonArticle.getString("date"));
				article.setTags(jsonArticle.getString("tags"));
				// content is stored as received, while title and excerpt pass through
				// Html.fromHtml.
				article.setDailyContent(jsonArticle.getString("content"));

				articlesResult.addArticle(article);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			articlesResult.status(Constants.ERROR_LOAD_JSON_EXCEPTION);
		} catch (Exception e) {
			articlesResult.status(Constants.ERROR_LOAD_EXCEPTION);
		}

		return articlesResult;
	}

	public ArticlesResult loadSearchArticlesData(String keyword) {
		Constants.dprint(TAG, "loadSearchArticlesData()");

		// Cleared before the request so that a failed load never leaves an old end-of-results
		// flag.
		searchingToEnd = false;

		ArticlesResult articlesResult = new ArticlesResult();

		StringBuilder response = new StringBuilder();
		try {
			// The page number comes from how many results are already held, using integer
			// division: 0 gives page 1, 10 gives page 2 and 25 gives page 3. The keyword is
			// URL-encoded as UTF-8, so a space becomes +.
			String urlString = String.format(fliperSearchURL +
					"&Time=" + System.currentTimeMillis(),
					URLEncoder.encode(keyword, "UTF-8"),
					sSearchArticlesList.size()/LOAD_COUNTS + 1, LOAD_COUNTS);

			articlesResult.status(loadString(urlString, response));
			if (articlesResult.status() != Constants.SUCCESS) return articlesResult;

			/* To get all JSON data */
			JSONObject jsonData = new JSONObject(response.toString());
			int pages = jsonData.getInt("pages");
			int page = jsonData.getInt("page");

			// A page equal to or past pages marks the end. Page 3 of 3, for example, sets
			// searchingToEnd.
			if (page < pages) {
				searchingToEnd = false;
			} else {
				searchingToEnd = true;
			}

			JSONArray articlesJSON = jsonData.getJSONArray("posts");

			for (int i = 0; i < articlesJSON.length(); i++) {
				JSONObject jsonArticle = articlesJSON.getJSONObject(i);

				/* construct current article's value */
				Article article = new Article();
				article.setId(jsonArticle.getInt("id"));
				article.setTitle(Html.fromHtml(jsonArticle.getString("title")).toString());
				article.setUrl(jsonArticle.getString("url"));
				article.setExcerpt(Html.fromHtml(jsonArticle.getString("excerpt")).toString());
				// Search results supply thumbnail for the cover and nickname for the display name.
				article.setCover(encodeURLString(jsonArticle.getString("thumbnail")));
				article.setDate(jsonArticle.getString("date"));

				article.setTags(jsonArticle.getString("tags"));
				article.printArticle();

				JSONObject jsonAuthor = new JSONObject(jsonArticle.getString("author"));

				Author author = new Author();
				author.setAuthorId(jsonAuthor.getInt("id"));
				// Search results carry no username or avatar, so empty strings are stored.
				// setAvatar would throw on null.
				author.setUsername("");
				author.setDisplayName(Html.fromHtml(jsonAuthor.getString("nickname")).toString());
				author.setAvatar("");
				author.setUrl(jsonAuthor.getString("url"));
				author.printAuthor();

				article.setAuthor(author);
				articlesResult.addArticle(article);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			articlesResult.status(Constants.ERROR_LOAD_JSON_EXCEPTION);
		} catch (Exception e) {
			articlesResult.status(Constants.ERROR_LOAD_EXCEPTION);
		}

		return articlesResult;
	}

	public void setCurrentArticleIndex(int index) { mCurrentArticleIndex = index; }
	public void setCurrentAuthorArticleIndex(int index) { mCurrentAuthorArticleIndex = index; }
	public void setCurrentSearchArticleIndex(int index) { mCurrentSearchArticleIndex = index; }
	public void setNum(int num) { mNum = num; }
	public void setOffset(int offset) { mOffset = offset; }
	public void setCurrentCategoryIndex(int index) { mCurrentCategoryIndex = index; }
	public void setSearchingToEnd(boolean s) { searchingToEnd = s;}
	public void setGoogleTracker(Tracker tracker) { googleTracker = tracker; }
	/**
	 * Stores a new String copy, and a null keyword throws NullPointerException.
	 */
	public void setSearchTextString(String keyword) { searchTextString = new String(keyword);}


	public int getCurrentArticleIndex() { return mCurrentArticleIndex; }
	public int getCurrentAuthorArticleIndex () { return mCurrentAuthorArticleIndex; }
	public int getCurrentSearchArticleIndex () { return mCurrentSearchArticleIndex; }
	public int getNum( ) { return mNum; }
	public int getOffset( ) { return mOffset; }
	public int getCurrentCategoryIndex() { return mCurrentCategoryIndex; }
	public int getInitCategoryIndex() { return mInitCategoryIndex; }
	public boolean getSearchingToEnd() { return searchingToEnd; }
	public Tracker getGoogleTracker() { return googleTracker; }
	public String getSearchTextString() { return searchTextString; }

	public ArrayList<Article> getArticlesList( ) { return sArticlesList; }
	public ArrayList<Article> getAuthorArticlesList( ) { return sAuthorArticlesList; }
	public ArrayList<Article> getSearchArticlesList( ) { return sSearchArticlesList; }

	/**
	 * Builds an Author from one JSON object using Author's key constants. Any missing key, about
	 * included, makes it return null. Unlike the list loads, the display name is not passed
	 * through Html.fromHtml.
	 */
	private Author parseJson2Author(String jsonString) {
		Author author = null;
		try {
			JSONObject jsonAuthor = new JSONObject(jsonString);

			author = new Author();
			author.setAuthorId(jsonAuthor.getInt(Author.ID));
			author.setUsername(jsonAuthor.getString(Author.USERNAME));
			author.setDisplayName(jsonAuthor.getString(Author.DISPLAY_NAME));
			author.setAvatar(encodeURLString(jsonAuthor.getString(Author.AVATAR)));
			author.setUrl(jsonAuthor.getString(Author.URL));

			String aboutString = jsonAuthor.getString("about");
			
			if (aboutString != null) {
				author.setAbout(aboutString);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			author = null;
		}
		return author;
	}

	/* Number of search results requested per page */
	public static final int LOAD_COUNTS = 10; 

	/**
	 * With a 256 MB heap limit, maxMemory is 262144 KB and the cache capacity is 131072 KB.
	 */
	private void initMemCache() {
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/2th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 2;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			// Sizes are counted in kilobytes to match the capacity. A 1000x800 ARGB_8888 bitmap
			// has 4000 row bytes, so it counts as 4000*800/1024 = 3125, and one under 1024 bytes
			// counts as 0.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return ( bitmap.getRowBytes() * bitmap.getHeight() ) / 1024;
			}
		};
	}

	/**
	 * An existing entry for the key is never overwritten. The lookup also marks that entry as most
	 * recently used.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Logs through dprint, and sends an analytics event only once setGoogleTracker has supplied a
	 * tracker.
	 */
	public void sendGoogleTracker(String GAICategoryStr, String GAIActionStr, String GAILabelStr) {

		Constants.dprint(TAG, "GAI Log: Category: " + GAICategoryStr + ", action: " + GAIActionStr + ", label: " +GAILabelStr);

		if (googleTracker != null) {
			googleTracker.send(new HitBuilders.EventBuilder()
			.setCategory(GAICategoryStr)
			.setAction(GAIActionStr)
			.setLabel(GAILabelStr)
			.build());
		}
	}

	/**
	 * Returns null on a miss. A hit becomes the most recently used entry.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/* URL-encodes the last path segment of the given url */
	private String encodeURLString(String url) {
		// Walks every '/' token to keep the last one. A URL ending in /img/a b.jpg, for example,
		// yields "a b.jpg".
		String encodedString = null;
		StringTokenizer tokenizer = new StringTokenizer(url, "/");
		
		while (tokenizer.hasMoreElements()) {
			encodedString = tokenizer.nextToken();
		}
		
		try {
			// URLEncoder writes spaces as +, which is turned into %20, so "a b.jpg" becomes
			// "a%20b.jpg". replace swaps every occurrence of that segment's text anywhere in the
			// URL.
			encodedString = url.replace(encodedString,
					URLEncoder.encode(encodedString, "utf-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return encodedString;
	}

}
