/*
 * Stand-in for part of the Facebook SDK (sign-in and sharing service), which is not rebuilt here.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	/**
	 * Only a message constructor here, unlike the SDK class, which has several.
	 */
	public FacebookException(String message) {
		super(message);
	}
}
