/*
 * Stand-in for part of the Facebook SDK (sign-in and sharing service), which is not rebuilt here.
 */
package com.facebook.login;

import java.util.Set;

/** Never made here: the stand-in login button never reports success. */
public abstract class LoginResult {
	/**
	 * Abstract and without getAccessToken, unlike the SDK's concrete LoginResult.
	 */
	public abstract Set<String> getRecentlyGrantedPermissions();
	public abstract Set<String> getRecentlyDeniedPermissions();
}
