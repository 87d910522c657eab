/*
 * Holds the log tag string that adapters pass to Android logging.
 */
package fi.fenrotec.nasty_race.common;

public class Constants {
	public static final String TAG = "NastyRace";
}
