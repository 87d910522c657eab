package fi.fenrotec.nasty_race.sensing;

import java.math.BigDecimal;
import java.math.MathContext;

public class MathHelper {
	
	private static final double SIDE_FORCE_UNIT_CONVERSION_FACTOR = 101.97161865234375;
	private static final BigDecimal KM_TO_MILES_FACTOR = new BigDecimal("1.609344");
	
	/**
	 * @param lastSpeed		Speed at last measurement taken
	 * @param lastSpeedTime	Time at last measurement taken
	 * @param speed			Speed at current measurement taken
	 * @param newTime		Time at current measurement taken
	 * @return the acceleration in m * (s^-2)
	 */
	public static double calculateAcceleration(float lastSpeed, long lastSpeedTime, float speed, long newTime) {
		long delta = newTime - lastSpeedTime;
		final float speedDelta = (speed - lastSpeed);
		// Times are in milliseconds, hence the *1000. For example, 10 to 15 m/s over 500 ms gives
		// 5 / 500 * 1000 = 10 m/s². Equal times divide by zero in float and give Infinity or NaN,
		// not an exception.
		double acceleration = speedDelta / delta * 1000;
		return acceleration;
	}
	
	/**
	 * Convert meters per second to kilometres per hour
	 * @param mps 	Value to be converted
	 * @return 		Value in kilometres per hour
	 */
	public static double mpsTo_kmph(double mps) {
		// 1 m/s is 3600 m/h, or 3.6 km/h, so 10 m/s gives 36 km/h.
		return	mps * 3.6;
	}
	
	/**
	 * Convert meters per second to miles per hour
	 * @param mps	Value to be converted
	 * @return		Value in miles per hour
	 */
	public static double mpsTo_mph(double mps) {
		// 1 mile = 1609.344 m
		// value * 60 * 60 / 1609.344
	    return mps * 2.236936;
	}
	
	/**
	 * Convert acceleration from m/s^2 to ft (feet) per second^2.
	 * @param acceleration
	 * @return Value in feet per second^2
	 */
	public static double mps2To_fps2(double acceleration) {
		//1 M = 3.28084 ft (1 m/s^2 =~ 3.28084 ft/s^2)
		//value * 3.28084
		return acceleration * 3.28084;
	}
	
	/**
	 * Convert acceleration from m/s^2 to newton-gees. (1m/s^2 = 101.97161865234375NG).
	 * @param force - Force to be converted - in SI units (metres per second^2).
	 * @return Value in NG.
	 */
	public static double accelerationTo_NG(double force) {
		return force * SIDE_FORCE_UNIT_CONVERSION_FACTOR;
	}
	
	/**
	 * Convert acceleration value to multiples of g-force (1g = 9.80665m/s^2)
	 */
	public static double accelerationTo_gForce(double acceleration) {
		 // For example, 19.6133 m/s² gives 2 g.
		 return acceleration / 9.80665;
	}
	
	/**
	 * Convert a kilometre-based value to a mile-based value
	 */
	public static BigDecimal kmToMiles(BigDecimal km) {
		// DECIMAL64 limits the quotient to 16 digits. Without a MathContext, a non-terminating
		// quotient throws ArithmeticException. 1.609344 km gives 1 mile.
		return km.divide(KM_TO_MILES_FACTOR, MathContext.DECIMAL64);
	}
	
	/**
	 * Get an optimistic estimate of how fast the user is going
	 */
	public static float legitizeSpeed(float speed) {
		//increase the speed by 5.5%
    	return speed * 1.055f;
	}
}
