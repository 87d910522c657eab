/*
 * Stand-in for the Facebook sign-in service (not the real SDK): only the members the app calls.
 * authorize completes at once, with an access token that stays the same for the app id.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError error);

		void onError(DialogError error);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = "token-for-" + appId;
		accessExpires = 0;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}
}
