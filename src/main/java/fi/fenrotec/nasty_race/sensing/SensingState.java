/*
 * Turns one RawState into display strings. It uses metric units (km/h, km, m/s²) or imperial units
 * (mph, miles, fps²) according to rawState.usesSIUnits, while side force is always shown in NG and
 * duration as readable text. All formatting happens once, in the constructor. The plain getters
 * return the stored strings and the getRaw methods read the unconverted RawState values. Each
 * snapshot records its creation time so callers can use expired to tell whether it is older than
 * half a second.
 */
package fi.fenrotec.nasty_race.sensing;

import android.os.SystemClock;

import fi.fenrotec.nasty_race.helper.Utilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class SensingState {

	private static final BigDecimal ONE_THOUSAND = new BigDecimal( 1000);

	public SensingState( RawState rawState ) {
		this.rawState = rawState;
		// Fixed symbols make the output independent of the device locale, with '.' as the decimal
		// point and a space as the grouping separator; roundDecimalNumber reuses them.
		symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator(' ');
		DecimalFormat decimalFormatter = new DecimalFormat();
		decimalFormatter.setDecimalFormatSymbols( symbols);

		// Converts metres to kilometres; dividing by 1000 always terminates, so divide without a
		// scale cannot throw here.
		BigDecimal km = new BigDecimal( rawState.distance).divide( ONE_THOUSAND);
		if( rawState.usesSIUnits) {
			speed = roundDecimalNumber(
					MathHelper.mpsTo_kmph( rawState.speed), 0);
			greatestSpeed = roundDecimalNumber(
					MathHelper.mpsTo_kmph( rawState.greatestSpeed), 0);
			speedUnit = "km/h";
			// A scale above one is truncated, not rounded: 12345 m gives 12.345 km and then 12.3,
			// and 12399 m also gives 12.3.
			if(km.scale() > 1) {
					km = km.setScale( 1, RoundingMode.FLOOR);
			}
			distance = decimalFormatter.format( km);
			distanceUnit = "km";
			acceleration = roundDecimalNumber( rawState.acceleration, 1);
			greatestForwardAcceleration = roundDecimalNumber(
					rawState.greatestAcceleration, 1);
			greatestDecceleration = roundDecimalNumber(
					rawState.greatestDecceleration, 1);
			accelerationUnit = "m/s\u00B2";
		} else {
			speed = roundDecimalNumber( MathHelper.mpsTo_mph(
					rawState.speed), 0);
			greatestSpeed = roundDecimalNumber(
					MathHelper.mpsTo_mph( rawState.greatestSpeed), 0);
			speedUnit = "mph";
			// Miles are converted from the unrounded km value and then truncated to one decimal in
			// the same way.
			BigDecimal miles = MathHelper.kmToMiles( km);
			if( miles.scale() > 1) {
				miles = miles.setScale(1, RoundingMode.FLOOR);
			}
			distance = decimalFormatter.format( miles);
			distanceUnit = "miles";
			acceleration = roundDecimalNumber(
					MathHelper.mps2To_fps2( rawState.acceleration), 1);
			greatestForwardAcceleration = roundDecimalNumber(
					MathHelper.mps2To_fps2( rawState.greatestAcceleration), 1);
			greatestDecceleration = roundDecimalNumber(
					MathHelper.mps2To_fps2( rawState.greatestDecceleration), 1);
			accelerationUnit = "fps\u00B2";
		}
		// Math.abs drops the sign, so a left and a right force of equal size show the same string;
		// the magnitude keeps the larger of the two greatest values.
		sideForce = roundDecimalNumber(
				MathHelper.accelerationTo_NG( Math.abs( rawState.sideForce)), 0);
		double greatestLeftSideForceNG = MathHelper.accelerationTo_NG(
				Math.abs( rawState.greatestLeftSideForce));
		double greatestRightSideForceNG = MathHelper.accelerationTo_NG(
				Math.abs( rawState.greatestRightSideForce));
		double greatestSideForceMagnitudeNG = Math.max(
				greatestLeftSideForceNG, greatestRightSideForceNG);
		greatestSideForceMagnitude = roundDecimalNumber(
				greatestSideForceMagnitudeNG, 0);
		greatestLeftSideForce = roundDecimalNumber(
				greatestLeftSideForceNG, 0);
		greatestRightSideForce = roundDecimalNumber(
				greatestRightSideForceNG, 0);
		sideForceUnit = "NG";
		duration = Utilities.humanReadableDuration( rawState.duration);
	}

	public String getSpeed() {
		return speed;
	}

	/**
	 * The raw getters bypass both the unit choice and the rounding.
	 */
	public float getRawSpeed() {
		return rawState.speed;
	}

	public String getSpeedUnit() {
		return speedUnit;
	}

	public String getGreatestSpeed() {
		return greatestSpeed;
	}

	public String getAcceleration() {
		return acceleration;
	}

	public String getAccelerationUnit() {
		return accelerationUnit;
	}

	public double getRawAcceleration() {
		return rawState.acceleration;
	}

	public String getGreatestForwardAcceleration() {
		return greatestForwardAcceleration;
	}

	public String getGreatestDecceleration() {
		return greatestDecceleration;
	}

	public String getSideForce() {
		return sideForce;
	}

	public String getSideForceUnit() {
		return sideForceUnit;
	}

	public String getGreatestLeftSideForce() {
		return greatestLeftSideForce;
	}

	public String getGreatestRightSideForce() {
		return greatestRightSideForce;
	}

	public String getDistance() {
		return distance;
	}

	public String getDuration() {
		return duration;
	}

	/**
	 * Rounds with DecimalFormat's default half-even mode to at most the given number of fraction
	 * digits. Trailing zeros are dropped, so 3.0 with one fraction shows as "3" and 9.87 shows as
	 * "9.9".
	 */
	private String roundDecimalNumber( double number, int fractions) {
		DecimalFormat fm = new DecimalFormat();
		fm.setMaximumFractionDigits( fractions);
		fm.setDecimalFormatSymbols( symbols);
		return fm.format( number);
	}

	private String speed;
	private String greatestSpeed;
	private String speedUnit;
	private String distance;
	private String distanceUnit;
	private String acceleration;
	private String greatestForwardAcceleration;
	private String greatestDecceleration;
	private String accelerationUnit;
	private String sideForce;
	private String greatestSideForceMagnitude;
	private String greatestLeftSideForce;
	private String greatestRightSideForce;
	private String sideForceUnit;
	private String duration;
	private RawState rawState;
	private DecimalFormatSymbols symbols;

	public String getGreatestSideForceMagnitude() {
		return greatestSideForceMagnitude;
	}

	public double getRawGreatestAcceleration() {
		return rawState.greatestAcceleration;
	}

	public double getRawSideForce() {
		return rawState.sideForce;
	}
	public double getRawGreatestLeftSideForce() {
		return rawState.greatestLeftSideForce;
	}
	public double getRawGreatestRightSideForce() {
		return rawState.greatestRightSideForce;
	}

	public double getRawGreatestSpeed() {
		return rawState.greatestSpeed;
	}

	public String getDistanceUnit() {
		return distanceUnit;
	}

	/**
	 * createdAt is set by the instance initializer at construction from elapsedRealtime, which
	 * keeps counting during sleep and ignores wall-clock changes.
	 */
	private long createdAt;
	private long EXPIRATION_TIME = 500;

	{
		createdAt = SystemClock.elapsedRealtime();
	}

	/**
	 * True once more than 500 ms have passed since construction; at exactly 500 ms the snapshot
	 * still counts as fresh.
	 */
	public boolean expired() {
		long now = SystemClock.elapsedRealtime();

		long keepAliveTime = now - createdAt;
		return keepAliveTime > EXPIRATION_TIME;
	}

}
