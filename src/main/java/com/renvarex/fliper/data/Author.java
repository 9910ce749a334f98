/*
 * Holds an author's profile as parsed from the server, plus an optional avatar bitmap. Avatar and
 * profile links are forced from http: to https: on entry, so both setters need non-null strings.
 * copy takes every field from another author, and destroy frees the avatar bitmap.
 */
package com.renvarex.fliper.data;

import android.graphics.Bitmap;
import android.util.Log;

public class Author {

	/* Keys for json parse */
	public static final String ID = "id";
	public static final String USERNAME = "username";
	public static final String DISPLAY_NAME = "display_name";
	public static final String AVATAR = "avatar";
	public static final String URL = "url";

	private int mId = 0;
	private String mUsername = null;
	private String mDisplayName = null;
	private String mAvatar = null;
	private String mUrl = null;
	/**
	 * Stays null until setAbout is called. printAuthor skips it while it is null.
	 */
	private String mAbout = null;

	private Bitmap mBitmapAvatar = null;

	public void setAuthorId( int id ) { mId = id; }
	public void setUsername( String username ) { mUsername = username; }
	public void setDisplayName( String displayname ) { mDisplayName = displayname; }

	public void setAvatar( String avatar ) {
		mAvatar = avatar.replaceFirst("^http:", "https:");
	}

	public void setUrl( String url ) { 
		mUrl = url.replaceFirst("^http:", "https:");
	}

	public void setAbout( String about ) { mAbout = about; }
	public void setAvatarBitmap( Bitmap b ) { mBitmapAvatar = b; }

	public int getAuthorId( ) { return mId; }
	public String getUsername( ) { return mUsername; }
	public String getDisplayName( ) { return mDisplayName; }
	public String getAvatar( ) { return mAvatar; }
	public String getUrl( ) { return mUrl; }
	public String getAbout( ) { return mAbout; }
	public Bitmap getAvatarBitmap( ) { return mBitmapAvatar; }

	/**
	 * Recycles only a bitmap that is not already recycled. copy shares the same Bitmap object
	 * between authors, so destroying either one frees the other's avatar too.
	 */
	public void destroy() {
		if ( (mBitmapAvatar != null) && (!mBitmapAvatar.isRecycled()) )
			mBitmapAvatar.recycle();
		mBitmapAvatar = null;
	}

	/**
	 * Goes through the setters, so the links get the https: rewrite again, which does nothing if
	 * it was already applied. A null avatar or URL in source throws. The bitmap reference is
	 * shared, not duplicated.
	 */
	public void copy(Author source) {
		setAbout(source.getAbout());
		setAuthorId(source.getAuthorId());
		setAvatar(source.getAvatar());
		setAvatarBitmap(source.getAvatarBitmap());
		setDisplayName(source.getDisplayName());
		setUrl(source.getUrl());
		setUsername(source.getUsername());
	}

	public void printAuthor() {
		if (Constants.DEBUG) {
			Log.i("Author", "author.mId=" + mId);
			Log.i("Author", "author.mUsername=" + mUsername);
			Log.i("Author", "author.mDisplayName=" + mDisplayName);
			Log.i("Author", "author.mAvatar=" + mAvatar);
			Log.i("Author", "author.mUrl=" + mUrl);

			if (mAbout != null) {
				Log.i("Author", "author.mAbout=" + mAbout);
			}
		}
	}
}
