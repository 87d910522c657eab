/*
 * Deprecated causes: no GPS fix, or speed too low too long.
 */
package fi.fenrotec.nasty_race.sensing;

@Deprecated
public enum REASONS {
	NO_GPS_FIX,
	SPEED_HAS_BEEN_BELOW_THRESSHOLD_FOR_TOO_LONG
}
