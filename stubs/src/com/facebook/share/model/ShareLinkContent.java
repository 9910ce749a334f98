/*
 * Stand-in for part of the Facebook SDK (sign-in and sharing service), which is not rebuilt here.
 */
package com.facebook.share.model;

import android.net.Uri;

/** Nothing here shares it, so the builder keeps no fields. */
public final class ShareLinkContent {

	public static final class Builder {
		public Builder setContentUrl(Uri url) { return this; }
		public Builder setContentTitle(String title) { return this; }
		public Builder setContentDescription(String description) { return this; }
		/**
		 * Unlike the SDK's build, this gives content with no URL or getters to read back.
		 */
		public ShareLinkContent build() { return new ShareLinkContent(); }
	}
}
