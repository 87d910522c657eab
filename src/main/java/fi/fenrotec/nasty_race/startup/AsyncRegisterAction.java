/*
 * Runs the registration request as a backend call behind an indeterminate "Registering..."
 * progress dialog, then handles the response on the UI thread. On success it logs an analytics
 * event, stores the JSON in the response message as the application's user info, and flips the
 * startup screen's fragment before showing a success dialog. On failure it shows an error dialog
 * built from the response.
 */
package fi.fenrotec.nasty_race.startup;

import android.app.ProgressDialog;

import com.flurry.android.FlurryAgent;

import fi.fenrotec.nasty_race.NastyRaceApplication;
import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.backend.AsyncBackendCall;
import fi.fenrotec.nasty_race.backend.Response;
import fi.fenrotec.nasty_race.helper.NotificationDialogBuilder;
import fi.fenrotec.nasty_race.helper.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * AsyncTask implementation for registering a driver to the nastyrace backend and set necessary state in case of successful
 * registration based on the newly registered drivers user information JSON.
 *
 */
public class AsyncRegisterAction extends AsyncBackendCall {

	private StartupActivity startupActivity;

	public AsyncRegisterAction(StartupActivity activity) {
		// The progress dialog is created here and passed to the base class; the activity field
		// used in onPostExecute is inherited from that base.
		super(activity, ProgressDialog.show(activity, "Registering...", "", true));
		this.startupActivity = activity;
	}

	@Override
	protected void onPostExecute(Response result) {
		super.onPostExecute(result);
		if (result.succeeded()) {
			FlurryAgent.logEvent("User_Registered");
			try {
				// If the message is not valid JSON, the exception is only printed: no user info is
				// stored, the fragments are not toggled and no dialog appears.
				JSONObject jobject = new JSONObject(result.getMessage());
				NastyRaceApplication app = Utilities.getApplication(activity);
				app.updateUserInfo(jobject);
				app.driverHasLoggedIn();

				startupActivity.toggleDisplayedFragments();

				new NotificationDialogBuilder(activity).createNotification(R.string.registering_succeeded_title,
						R.string.registering_succeeded_body).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Failure
			new NotificationDialogBuilder(activity).createDynamicErrorNotification(R.string.registering_failed_title, result).show();
		}
	}
}
