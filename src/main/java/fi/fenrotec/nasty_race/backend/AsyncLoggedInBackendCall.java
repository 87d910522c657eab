/*
 * Base for authenticated POST calls. The constructor builds a JSON body holding the user's
 * auth_token and a URL made from the API root plus the given path. execute() then sends that fixed
 * request.
 */
package fi.fenrotec.nasty_race.backend;

import android.app.Activity;
import android.app.ProgressDialog;

import fi.fenrotec.nasty_race.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncLoggedInBackendCall extends AsyncBackendCall {

	private JSONObject rootJobject = new JSONObject();
	private RequestParams params;

	public AsyncLoggedInBackendCall(final Activity activity, final String path, final UserInfo userInfo, final ProgressDialog progressIndicator) {
		super(activity, progressIndicator);
		try {
			rootJobject.put("auth_token", userInfo.getAuthToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		params = new RequestParams("https://www.speedtrack.example/api/" + path, rootJobject);
	}
	
	public void execute() {
		execute(new RequestParams[] { params });
	}

}
