/*
 * Login-call base that creates and shows an indeterminate progress dialog with the login title and
 * message, and hands it to AsyncBackendCall.
 */
package fi.fenrotec.nasty_race.backend;

import android.app.Activity;
import android.app.ProgressDialog;

import fi.fenrotec.nasty_race.R;

public class AsyncLoginBackendCall extends AsyncBackendCall {

	public AsyncLoginBackendCall(Activity activity) {
		// The dialog appears as soon as the object is constructed, before execute() is called.
		super(activity, ProgressDialog
				.show(activity, 
						activity.getResources().getString(R.string.title_progress_indicator),
						activity.getResources().getString(R.string.message_logging_in),
						true));
	}

}
