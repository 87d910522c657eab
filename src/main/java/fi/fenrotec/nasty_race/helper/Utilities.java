/*
 * Static helpers for debug logging of locations and sensor readings, for reaching the application
 * object and its sensing from an activity or fragment, for formatting minute durations and
 * greetings, and for closing dialogs while swallowing IllegalArgumentException.
 */
package fi.fenrotec.nasty_race.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.util.Log;

import fi.fenrotec.nasty_race.NastyRaceApplication;
import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.sensing.FullStateRefreshSensing;

public class Utilities {
	private static final String TAG = Utilities.class.getSimpleName();
	
	/**
	 * location must be non-null; a null where just omits the prefix.
	 */
	public static void logLocation(String tag, String where, final Location location) {
		StringBuilder sb = new StringBuilder(50);
		if (where!=null)
			sb.append(where).append(' ');
		sb.append("Location - Accuracry: ");
		sb.append(location.getAccuracy()).append(" Altitude: ");
		sb.append(location.getAltitude()).append(" Bearing: ");
		sb.append(location.getBearing()).append(" Latitude: ");
		sb.append(location.getLatitude()).append(" Longitude: ");
		sb.append(location.getLongitude()).append(" Provider: ");
		sb.append(location.getProvider()).append(" Speed: ");
		sb.append(location.getSpeed()).append(" Time: ");
		sb.append(location.getTime());
		Log.d(tag, sb.toString());
	}

	public static NastyRaceApplication getApplication(Activity activity) {
		return (NastyRaceApplication)activity.getApplication();
	}

	/**
	 * The fragment must be attached to an activity, since getActivity() returns null otherwise.
	 */
	public static NastyRaceApplication getApplication(Fragment fragment) {
		return (NastyRaceApplication)fragment.getActivity().getApplication();
	}

	public static void logSensorReading(String tag, SensorEvent event) {
		String textAccuracy;

		// Any accuracy outside these four constants throws a RuntimeException instead of logging.
		switch (event.accuracy) {
		case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
			textAccuracy = "Accuracy is high";
			break;
		case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
			textAccuracy = "Accruracy is medium";
			break;
		case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
			textAccuracy = "Accuracy is low";
			break;
		case SensorManager.SENSOR_STATUS_UNRELIABLE:
			textAccuracy = "Accruary is unreliable";
			break;
		default:
			throw new RuntimeException("What is the accuracy?!");
		}
		StringBuilder sb = stringBuilderFromValues(event.values);
		sb.append('\n').append(textAccuracy);
		Log.d(tag, sb.toString());
	}

	/**
	 * Reads exactly the first three entries: a shorter array throws ArrayIndexOutOfBoundsException
	 * and any further entries are left out.
	 */
	public static StringBuilder stringBuilderFromValues(float[] values) {
		StringBuilder sb = new StringBuilder("Values: ");
		sb.append(values[0]).append(' ');
		sb.append(values[1]).append(' ');
		sb.append(values[2]);
		return sb;
	}

	public static void logValues(String tag, float[] values) {
		StringBuilder sb = stringBuilderFromValues(values);
		Log.d(tag, sb.toString());
	}


	public static FullStateRefreshSensing getSensing(Activity activity) {
		return getApplication(activity).getSensing();
	}

	public static FullStateRefreshSensing getSensing(Fragment fragment) {
		return getApplication(fragment).getSensing();
	}
	
	/**
	 * Durations up to 60 minutes stay in minutes, so 60 gives "60 min". Above that, whole hours
	 * are split off: 90 gives "1 h 30 min". Days appear only past 24 hours, so 1440 gives "24 h"
	 * while 1500 gives "1 d 1 h"; zero remainders are dropped.
	 */
	public static String humanReadableDuration(int duration) {
		StringBuilder sb = new StringBuilder(15);
		
		if (duration > 60) {
			int hours = duration/60;
			if (hours > 24) {
				int days = hours/24;
				sb.append(days).append(" d");
				hours %= 24;
				
				if (hours != 0)
					sb.append(' ').append(hours).append(' ').append('h');
			} else {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(hours).append(' ').append('h');
			}
			int minutes = duration%60;
			if (minutes != 0) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(minutes).append(" min");
			}
		} else {
			sb.append(duration).append(" min");
		}
	
		return sb.toString();
	}

	/**
	 * Only IllegalArgumentException is swallowed; a null dialog or any other exception still
	 * propagates.
	 */
	public static void safelyCancelDialog(Dialog dialog) {
		try {
			dialog.cancel();
		} catch (IllegalArgumentException e) {/*ignore*/}
		
	}

	public static CharSequence greetingsMessage(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getString(R.string.greetings));
		// The result reads as the greetings string, a space, the user's nickname and an
		// exclamation mark.
		sb.append(' ').append(getApplication(activity).getUserInfo().getNickname()).append('!');
		return sb.toString();
	}

	/**
	 * Same as safelyCancelDialog but dismisses, and logs the swallowed exception at debug level.
	 */
	public static void safelyDismissDialog(ProgressDialog progressDialog) {
		try {
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Canceling a dialgo caused IllegalArgumentException.");
		}
		
	}
}
