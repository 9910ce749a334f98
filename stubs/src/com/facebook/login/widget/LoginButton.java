/*
 * Stand-in for part of the Facebook SDK (sign-in and sharing service), which is not rebuilt here.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.List;

/** A plain button: no sign-in service is reached, so a click reports an error, never success. */
public class LoginButton extends Button {
	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click only reports this error, where the SDK's button starts a Facebook login.
				if (callback != null)
					callback.onError(new FacebookException("Facebook login is not available"));
			}
		});
	}

	/**
	 * The permissions are ignored.
	 */
	public void setReadPermissions(List<String> permissions) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}
}
