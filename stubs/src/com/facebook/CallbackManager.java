/*
 * Stand-in for part of the Facebook SDK (sign-in and sharing service), which is not rebuilt here.
 */
package com.facebook;

import android.content.Intent;

/** Holds nothing: no Facebook activity ever returns a result here. */
public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// Always false, and the result is dropped, whereas the SDK's manager passes
					// its login activity's results to the registered callbacks.
					return false;
				}
			};
		}
	}
}
