/*
 * Email and password login. The constructor nests the credentials under "driver" in a JSON body,
 * and execute() posts it to the login endpoint. onPostExecute then either stores user info from
 * the JSON reply and shows a greeting toast, or shows an error dialog built from the Response.
 */
package fi.fenrotec.nasty_race.backend;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import fi.fenrotec.nasty_race.NastyRaceApplication;
import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.helper.NotificationDialogBuilder;
import fi.fenrotec.nasty_race.helper.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncLoginAction extends AsyncLoginBackendCall {

	private JSONObject rootJobject = new JSONObject();

	public AsyncLoginAction(final Activity activity, final CharSequence email, final CharSequence password) {
		super(activity);
		JSONObject jobject = new JSONObject();
		try {
			jobject.put("email", email);
			jobject.put("password", password);
			// Resulting body shape: {"driver":{"email":...,"password":...}}.
			rootJobject.put("driver", jobject);
		} catch (JSONException e) {
			// A JSON failure is rethrown unchecked, so construction fails instead of sending a
			// partial body.
			throw new RuntimeException(e);
		}
	}

	public void execute() {
		Log.d("NastyRace", "AsyncLoginAction.execute");
		execute(new RequestParams[] { new RequestParams("https://www.speedtrack.example/api/login/", rootJobject) });
		Log.d("NastyRace", "AsyncLoginAction.execute done");
	}

	@Override
	protected void onPostExecute(final Response result) {
		Log.d("NastyRace", "AsyncLoginAction.onPostExecute");
		// The base handling runs first, before the result is checked.
		super.onPostExecute(result);
		if (result.succeeded()) {
			NastyRaceApplication app = Utilities.getApplication(activity);
			JSONObject jobject;
			try {
				// A successful reply that is not valid JSON skips both the update and the
				// greeting; no error dialog is shown in that case.
				jobject = new JSONObject(result.getMessage());
				app.updateUserInfo(jobject);
				Toast.makeText(activity, Utilities.greetingsMessage(activity), Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Only non-success results reach this branch; the dialog content is derived from the
			// Response itself.
			new NotificationDialogBuilder(activity).createDynamicErrorNotification(R.string.login_failed_title, result).show();
		}
	}

}
