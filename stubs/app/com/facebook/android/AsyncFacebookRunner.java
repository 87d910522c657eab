/*
 * Stand-in for the Facebook SDK's request runner: logout clears the session and reports completion.
 */
package com.facebook.android;

import android.content.Context;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void logout(Context context, RequestListener listener) {
		facebook.setAccessToken(null);
		facebook.setAccessExpires(0);
		// This calls back on the caller's thread; the SDK calls back from a background thread.
		listener.onComplete("true", null);
	}
}
