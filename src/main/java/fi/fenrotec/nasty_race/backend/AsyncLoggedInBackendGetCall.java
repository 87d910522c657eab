/*
 * Builds a request with no body whose URL carries the logged-in user's auth token as a query
 * parameter, fixed at construction; execute() sends it.
 */
package fi.fenrotec.nasty_race.backend;

import android.app.Activity;
import android.app.ProgressDialog;

import fi.fenrotec.nasty_race.helper.Utilities;

public class AsyncLoggedInBackendGetCall extends AsyncBackendCall {

	private RequestParams params;
	
	public AsyncLoggedInBackendGetCall(final Activity activity, final String path, final ProgressDialog progressIndicator) {
		super(activity, progressIndicator);
		// The token is read once here, so a later change to the stored user info does not affect
		// this instance.
		params = new RequestParams("https://www.speedtrack.example/api/" + path + "?auth_token=" + Utilities.getApplication(activity).getUserInfo().getAuthToken());
	}
	
	public void execute() {
		execute(new RequestParams[] { params });
	}

}
