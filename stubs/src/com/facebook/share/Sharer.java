/*
 * Stand-in for part of the Facebook SDK (sign-in and sharing service), which is not rebuilt here.
 */
package com.facebook.share;

public interface Sharer {
	/**
	 * Unlike the Facebook SDK's Result, this holds no post id.
	 */
	final class Result {
	}
}
