/*
 * Logs in through the backend by passing the current Facebook access token as a query parameter,
 * while the login progress dialog from AsyncLoginBackendCall is shown. On success it parses the
 * reply body as JSON and hands it to the application to update the stored user info.
 */
package fi.fenrotec.nasty_race.backend;

import android.app.Activity;
import android.support.v4.app.Fragment;

import fi.fenrotec.nasty_race.NastyRaceApplication;
import fi.fenrotec.nasty_race.facebook.FBUtility;
import fi.fenrotec.nasty_race.helper.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookLoggedInBackendCall extends AsyncLoginBackendCall {

	private NastyRaceApplication application = null;

	public AsyncFacebookLoggedInBackendCall(final Activity activity) {
		super(activity);
		application = Utilities.getApplication(activity);
	}

	public AsyncFacebookLoggedInBackendCall(final Fragment fragment) {
		// The fragment must already be attached, because the base constructor reads resources from
		// the returned activity.
		super(fragment.getActivity());
		application = Utilities.getApplication(fragment);
	}

	public void execute() {
		// The token is read from the static FBUtility.mFacebook when execute() runs, not when this
		// call is constructed.
		execute(new RequestParams[] { new RequestParams("https://www.speedtrack.example/api/login_with_facebook?code=" + FBUtility.mFacebook.getAccessToken()) });
	}

	@Override
	protected void onPostExecute(final Response result) {
		super.onPostExecute(result);
		// A reply that is not valid JSON is only printed, and the user info is left unchanged.
		if (result.succeeded()) {
			JSONObject jsObj;
			try {
				jsObj = new JSONObject(result.getMessage());
				application.updateUserInfo(jsObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
