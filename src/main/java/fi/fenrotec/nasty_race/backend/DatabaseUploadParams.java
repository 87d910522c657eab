/*
 * Holds the activity used to open the database helper and the auth token sent with the upload.
 * Both are set once in the constructor and only read afterward.
 */
package fi.fenrotec.nasty_race.backend;

import android.app.Activity;

public class DatabaseUploadParams {
	private Activity activity;
	private String authToken;

	public DatabaseUploadParams(final Activity activity, final String authToken) {
		this.activity = activity;
		this.authToken = authToken;
	}

	public Activity getActivity() {
		return activity;
	}

	public String getAuthToken() {
		return authToken;
	}


}
