/*
 * Checks how SensingState turns raw readings into display strings in SI and imperial units, and
 * how Utilities writes a duration given in minutes.
 */
package fi.fenrotec.nasty_race.sensing;

import static org.junit.Assert.assertEquals;

import fi.fenrotec.nasty_race.helper.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensingStateTest {

	/**
	 * Only units, duration, distance and acceleration vary. Speed 10 and greatest speed 20 m/s,
	 * forward 2.0, deceleration -3.04 and side forces -0.5, 0.3 and -0.6 stay fixed.
	 */
	private static RawState raw(boolean si, int duration, int distance, double acceleration) {
		return new RawState(si, duration, distance, 10f, 20f, acceleration, 2.0, -3.04, -0.5, 0.3, -0.6);
	}

	@Test
	public void siUnitsRoundSpeedsAndFloorTheDistance() {
		SensingState state = new SensingState(raw(true, 125, 1789, 1.26));
		// 10 m/s is 36 km/h, while 1789 m floors to 1.7 km rather than rounding to 1.8.
		assertEquals("36", state.getSpeed());
		assertEquals("72", state.getGreatestSpeed());
		assertEquals("km/h", state.getSpeedUnit());
		assertEquals("1.7", state.getDistance());
		assertEquals("km", state.getDistanceUnit());
		assertEquals("1.3", state.getAcceleration());
		assertEquals("2", state.getGreatestForwardAcceleration());
		assertEquals("-3", state.getGreatestDecceleration());
		assertEquals("2 h 5 min", state.getDuration());
		assertEquals("1 234.5", new SensingState(raw(true, 0, 1234567, 0)).getDistance());
	}

	@Test
	public void imperialUnitsConvertSpeedDistanceAndAcceleration() {
		SensingState state = new SensingState(raw(false, 0, 1789, 1.0));
		// 10 m/s is 22.4 mph, 1789 m is 1.11 miles and 1 m/s² is 3.28 ft/s², shown as 22, 1.1 and
		// 3.3.
		assertEquals("22", state.getSpeed());
		assertEquals("mph", state.getSpeedUnit());
		assertEquals("1.1", state.getDistance());
		assertEquals("miles", state.getDistanceUnit());
		assertEquals("3.3", state.getAcceleration());
		assertEquals("fps\u00B2", state.getAccelerationUnit());
	}

	@Test
	public void sideForcesAreMagnitudesInNewtonGees() {
		SensingState state = new SensingState(raw(true, 0, 0, 0));
		// The strings match the magnitude divided by 9.80665, times 1000 and rounded: 0.3 gives
		// 30.6, shown as 31.
		assertEquals("51", state.getSideForce());
		assertEquals("31", state.getGreatestLeftSideForce());
		assertEquals("61", state.getGreatestRightSideForce());
		assertEquals("61", state.getGreatestSideForceMagnitude());
	}

	@Test
	public void durationsReadInMinutesHoursAndDays() {
		// Hours start only past 60 minutes, and days only past 1440.
		assertEquals("60 min", Utilities.humanReadableDuration(60));
		assertEquals("1 h 1 min", Utilities.humanReadableDuration(61));
		assertEquals("2 h", Utilities.humanReadableDuration(120));
		assertEquals("24 h", Utilities.humanReadableDuration(1440));
		assertEquals("1 d 1 h 30 min", Utilities.humanReadableDuration(1530));
		assertEquals("2 d 5 min", Utilities.humanReadableDuration(2885));
	}
}
