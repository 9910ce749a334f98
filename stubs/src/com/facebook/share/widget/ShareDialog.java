/*
 * Stand-in for part of the Facebook SDK (sign-in and sharing service), which is not rebuilt here.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/** No Facebook app is installed here, so canShow answers false and show reports an error. */
public class ShareDialog {
	private FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
	}

	public static boolean canShow(Class<?> contentType) {
		return false;
	}

	/**
	 * The CallbackManager is ignored here, while the SDK registers the dialog with it so results
	 * reach the callback.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		this.callback = callback;
	}

	public void show(ShareLinkContent content) {
		if (callback != null)
			callback.onError(new FacebookException("Facebook sharing is not available"));
	}
}
