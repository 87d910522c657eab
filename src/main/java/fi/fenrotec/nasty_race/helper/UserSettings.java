/*
 * Reads and toggles the metric-or-imperial unit choice kept in a private SharedPreferences file,
 * and formats speeds, accelerations, side force and distances as value and unit pairs. Formatting
 * uses '.' as the decimal separator and a space for grouping, whatever the device locale.
 * toggleUnits writes the flipped flag and then notifies listeners added to this instance only, so
 * other UserSettings objects never hear of it.
 */
package fi.fenrotec.nasty_race.helper;

import android.content.Context;
import android.content.SharedPreferences;

import fi.fenrotec.nasty_race.sensing.MathHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Cache and access user specific settings.
 */
public class UserSettings {

	private static final String SI_UNITS = "si_units";
	private static final String USER_SETTINGS = "user_settings";
	private SharedPreferences sharedPreferences;
	private DecimalFormat siDecimalFormatter;
	private DecimalFormat milesDecimalFormatter;
	private DecimalFormatSymbols siSymbols;
	/**
	 * Pairs formatted text with its unit; toString joins them with one space, as in "12 km/h".
	 */
	public class ValueWithUnits {
		public final String value;
		public final String unit;
	
		
		ValueWithUnits(String value, String units) {
			this.value = value;
			this.unit = units;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(value);
			sb.append(' ').append(unit);
			return sb.toString();
		}
	}
	
	public UserSettings(Context context) {
		sharedPreferences = getSharedPreferences(context);
		
		siDecimalFormatter = new DecimalFormat();
		siSymbols = new DecimalFormatSymbols();
		siSymbols.setDecimalSeparator('.');
		siSymbols.setGroupingSeparator(' ');
		siDecimalFormatter.setMaximumFractionDigits(1);
		siDecimalFormatter.setDecimalFormatSymbols(siSymbols);
		
		milesDecimalFormatter = new DecimalFormat(); 
		DecimalFormatSymbols imperialSymbols = new DecimalFormatSymbols();
		imperialSymbols.setDecimalSeparator('.');
		imperialSymbols.setGroupingSeparator(' ');
		milesDecimalFormatter.setDecimalFormatSymbols(imperialSymbols);
		milesDecimalFormatter.setMaximumFractionDigits(1);
	}
	
	public boolean usesSIUnits() {
		// The flag defaults to true, so SI units apply until the user toggles once.
		return sharedPreferences.getBoolean(SI_UNITS, true);
	}
	
	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
	}
	
	private Collection<SISettingChangeListener> siSettingChangeListeners = new LinkedList<SISettingChangeListener>();
	public void toggleUnits() {
		
		boolean invertedValue = !usesSIUnits();
		// commit writes synchronously, so listeners notified below already read the new value
		// through usesSIUnits.
		sharedPreferences.edit().putBoolean(SI_UNITS, invertedValue).commit();
		
		for (SISettingChangeListener listener : siSettingChangeListeners)
			listener.settingChanged();
		
	}

	/**
	 * m/s -> [km/h] | [mph]
	 */
	@Deprecated
	public ValueWithUnits getSpeedWithUnitsFrom_mps(double speed) {
		if (usesSIUnits()) {
			// Rounded to whole numbers with DecimalFormat's default half-even rounding, so 12.5
			// shows as "12".
			return new ValueWithUnits(roundDecimalNumber(MathHelper.mpsTo_kmph(speed), 0), "km/h");
		} else {
			return new ValueWithUnits(roundDecimalNumber(MathHelper.mpsTo_mph(speed), 0), "mph");
		}
	}
	
	/**
	 * Add a listener to be notified on SI setting changed.
	 * @param siSettingChangeListener
	 */
	public void addSISettingsChangeListener(SISettingChangeListener siSettingChangeListener) {
		this.siSettingChangeListeners.add(siSettingChangeListener);
	}
	
	public static interface SISettingChangeListener {
		public void settingChanged();
	}

	/**
	 * m/s^2 -> [m/s^2] | [ft/s^2]
	 */
	@Deprecated
	public ValueWithUnits getAccelerationWithUnitsFrom_mps2(double acceleration) {
		if (usesSIUnits()) {
			return new ValueWithUnits(roundDecimalNumber(acceleration, 1), "m/s\u00B2");
		} else {
			return new ValueWithUnits(roundDecimalNumber(MathHelper.mps2To_fps2(acceleration), 1), "fps\u00B2");
		}
	}
	
	/**
	 * m/s^2 -> [NG]
	 */
	@Deprecated
	public ValueWithUnits getSideForceWithUnitsFrom_mps2(double sideForce) {
		return new ValueWithUnits(roundDecimalNumber(MathHelper.accelerationTo_NG(sideForce), 0), "NG");
	}
	
	/**
	 * Builds a fresh formatter per call with at most the given fraction digits and the shared
	 * siSymbols; 1234.56 with one digit gives "1 234.6".
	 */
	private String roundDecimalNumber(double number, int fractions) {
		DecimalFormat fm = new DecimalFormat();
		fm.setMaximumFractionDigits(fractions);
		fm.setDecimalFormatSymbols(siSymbols);
		return fm.format(number);
	}
	
	public @Deprecated ValueWithUnits getDistanceWithUnits(int meters) {
		
		// Dividing an int by 1000 always terminates, so BigDecimal.divide cannot throw here; 1999
		// m becomes exactly 1.999.
		BigDecimal km = new BigDecimal(meters).divide(new BigDecimal(1000));
		
		ValueWithUnits units;
		// Values are floored, not rounded: 1999 m shows "1.9 km", and 2000 m shows "2 km" because
		// trailing zeros are not forced.
		if (usesSIUnits()) {
			// Floor to one decimal place
			units = new ValueWithUnits(siDecimalFormatter.format(km.setScale(1, RoundingMode.FLOOR)), "km");
		} else {
			// The miles value is floored to one decimal place the same way after conversion.
			BigDecimal miles = MathHelper.kmToMiles(km);
			units = new ValueWithUnits(milesDecimalFormatter.format(miles.setScale(1, RoundingMode.FLOOR)), "miles");
		}
		return units;
	}
}
