/*
 * Stand-in for part of the Facebook SDK (sign-in and sharing service), which is not rebuilt here.
 */
package com.facebook.login;

import java.util.Set;

/** Never made here: the stand-in login button never reports success. */
public class LoginResult {
	private final Set<String> recentlyGrantedPermissions;
	private final Set<String> recentlyDeniedPermissions;

	public LoginResult(Set<String> granted, Set<String> denied) {
		recentlyGrantedPermissions = granted;
		recentlyDeniedPermissions = denied;
	}

	public Set<String> getRecentlyGrantedPermissions() { return recentlyGrantedPermissions; }
	public Set<String> getRecentlyDeniedPermissions() { return recentlyDeniedPermissions; }
}
