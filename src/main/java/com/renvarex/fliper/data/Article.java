/*
 * Holds one article as parsed from the server's JSON, along with its author and an optional
 * decoded cover bitmap. The constructor fills in placeholder text and empty links, and the cover
 * setter rewrites a leading http: to https:. destroy frees the bitmap's pixels when the article is
 * cleared from a list.
 */
package com.renvarex.fliper.data;

import android.graphics.Bitmap;
import android.util.Log;

public class Article {
	
	private int mId;
	private String mTitle = null;
	private String mUrl = null;
	private String mExcerpt = null;
	private String mCover = null;
	private String mDate = null;
	private Author mAuthor = null;
	private String mTags = null;
	private String mDailyContent = null;
	
	private Bitmap mBitmap = null;
	
	/**
	 * Placeholders let getters return text before any parsing. The cover still passes through
	 * setCover, so it and any later cover must be non-null or replaceFirst throws
	 * NullPointerException.
	 */
	public Article() {
		setId(0);
		setTitle("empty");
		setUrl("");
		setExcerpt("empty");
		setCover("");
		setDate("empty");
		setAuthor(null);
		setTags("");
		setDailyContent("");
		setBitmap(null);
	}
	
	/**
	 * Recycles the bitmap only if it is not already recycled, then drops the reference, so a
	 * second call does nothing. The author is left untouched.
	 */
	public void destroy(boolean isDestroyAuthor) {
		
		if ( (mBitmap != null) && (!mBitmap.isRecycled()) )
			mBitmap.recycle();
		mBitmap = null;
	}
	
	public void setId(int id) { mId = id; }
	public void setTitle(String title) { mTitle = title; }
	public void setUrl(String url) { mUrl = url; }
	public void setExcerpt(String excerpt) { mExcerpt = excerpt; }
	/**
	 * Only a scheme at the very start changes. A link beginning with http: gets https: instead,
	 * and a link already on https: is returned unchanged.
	 */
	public void setCover(String link) {
		mCover = link.replaceFirst("^http:", "https:");
	}
	
	public void setDate(String date) { mDate = date; }
	public void setAuthor(Author author) { mAuthor = author; }
	public void setTags(String tags) { mTags = tags; }
	public void setDailyContent(String content) { mDailyContent = content; }
	public void setBitmap(Bitmap bitmap) { mBitmap = bitmap; }
	
	public int getId() { return mId; }
	public String getTitle( ) { return mTitle; }
	public String getUrl( ) { return mUrl; }
	public String getExcerpt( ) { return mExcerpt; }
	public String getCover( ) { return mCover; }
	public String getDate( ) { return mDate; }
	public Author getAuthor( ) { return mAuthor; }
	public String getTags( ) { return mTags; }
	public String getDailyContent() { return mDailyContent; }
	public Bitmap getBitmap( ) { return mBitmap; }
	
	/**
	 * Logs nothing unless Constants.DEBUG is set. The author and bitmap are not logged here.
	 */
	public void printArticle() {
		if (Constants.DEBUG) {
			Log.i("Article", "article.mId=" + mId);
			Log.i("Article", "article.mTitle=" + mTitle);
			Log.i("Article", "article.mUrl=" + mUrl);
			Log.i("Article", "article.mExcerpt=" + mExcerpt);
			Log.i("Article", "article.mCover=" + mCover);
			Log.i("Article", "article.mDate=" + mDate);
			Log.i("Article", "article.mTags=" + mTags);
			Log.i("Article", "article.mDailyContent=" + mDailyContent);
		}
	}
}
