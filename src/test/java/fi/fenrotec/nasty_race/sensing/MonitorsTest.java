/*
 * Drives the GPS and accelerometer monitors by hand under Robolectric. GPS callbacks are called
 * directly, and the paused main looper is idled so that fix and movement timeouts can pass.
 * Accelerometer readings are fed as built sensor events: first gravity alone to settle the filter,
 * then a push, for five ways the phone can lie.
 */
package fi.fenrotec.nasty_race.sensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;

import fi.fenrotec.host.Host;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class MonitorsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Counts each hook so the tests can check how often the monitor fires it.
	 */
	static class RecordingGps extends GpsStateMonitor {
		int firstFixes, obtained, lost, updated;

		RecordingGps(Context context) {
			super(context);
		}

		protected void onFirstFix() {
			firstFixes++;
		}

		protected void onObtainedGpsFix() {
			obtained++;
		}

		protected void onLostGpsFix() {
			lost++;
		}

		protected void onLocationUpdated(Location oldLocation, Location newLocation) {
			updated++;
		}
	}

	private static void passTime(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void gpsFixIsFirstObtainedOnceAndLostWhenLocationsStop() {
		RecordingGps gps = new RecordingGps(context);
		gps.onLocationChanged(Host.location(60, 20, 1000));
		assertEquals(0, gps.getSpeed(), 0);
		assertEquals(0, gps.updated);
		gps.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		// Sent twice on purpose: the first-fix and obtained counts must each stay at 1.
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		assertEquals(1, gps.firstFixes);
		assertEquals(1, gps.obtained);
		gps.onLocationChanged(Host.location(60, 20, 2000));
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		assertTrue(gps.hasGpsFix());
		// After 4 s without a location, the next satellite status is expected to drop the fix,
		// zero the speed and fire the lost hook once; hasNotAcquiredGPSFix stays false, since a
		// fix was once had.
		passTime(4000);
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		assertFalse(gps.hasGpsFix());
		assertEquals(1, gps.lost);
		assertEquals(0, gps.getSpeed(), 0);
		assertFalse(gps.hasNotAcquiredGPSFix());
	}

	@Test
	public void speedIsLegitizedAndDistanceAddsWholeMetres() {
		RecordingGps gps = new RecordingGps(context);
		gps.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		Location start = Host.location(60, 10, 1000);
		gps.onLocationChanged(start);
		// This point is far from start only 100 ms later. The distance expected below runs
		// straight from start to next, so this point adds nothing to it.
		gps.onLocationChanged(Host.location(60.5, 30, 1100));
		assertEquals(1, gps.updated);
		// Expected speeds are scaled by 1.055: 10 gives 10.55, later 5 gives 5.275, and the
		// greatest speed keeps 10.55.
		assertEquals(10 * 1.055f, gps.getSpeed(), 1e-4);
		Location next = Host.location(60.0009, 5, 2000);
		gps.onLocationChanged(next);
		assertEquals(5 * 1.055f, gps.getSpeed(), 1e-4);
		assertEquals(10 * 1.055f, gps.getGreatestSpeed(), 1e-4);
		assertEquals((int) Math.floor(next.distanceTo(start)), gps.getDistance());
		assertTrue(gps.isOnTheMove());
		gps.onLocationChanged(Host.location(60.0009, 0, 3000));
		assertTrue(gps.isOnTheMove());
		// A stop at 3000 still counts as moving; only one 2.5 s later ends it.
		passTime(2500);
		gps.onLocationChanged(Host.location(60.0009, 0, 5500));
		assertFalse(gps.isOnTheMove());
	}

	private AccelerometerStateMonitor accelerometer;
	private Sensor sensor;
	/**
	 * Never reset, so each new monitor in a test sees timestamps rising on from the last push.
	 */
	private long timestamp = 1000;

	/**
	 * Readings go 250 ms apart, as the timestamp is in nanoseconds.
	 */
	private void feed(int times, float x, float y, float z) {
		for (int i = 0; i < times; i++)
			accelerometer.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(new float[] { x, y, z }).setTimestamp(timestamp += 250000000L)
					.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
	}

	/** Settles gravity on the given axis, then pushes on the others five times. */
	private void push(float[] gravity, float[] push) {
		// A fresh monitor per push, so greatest values never carry over between orientations.
		sensor = Host.addAccelerometer();
		accelerometer = new AccelerometerStateMonitor(context);
		feed(100, gravity[0], gravity[1], gravity[2]);
		feed(5, gravity[0] + push[0], gravity[1] + push[1], gravity[2] + push[2]);
	}

	/** Five pushes of 1 leave 0.9^k after the gravity filter; the softener drops the extremes. */
	private static final float SOFTENED = (0.81f + 0.729f + 0.6561f) / 3;

	@Test
	public void orientationPicksTheAxesOfSideForceAndAcceleration() {
		// Gravity on +y: x gives side force and z gives acceleration, about 0.7317 and 1.463.
		push(new float[] { 0, 9.8f, 0 }, new float[] { 1, 0, 2 });
		assertEquals(SOFTENED, accelerometer.getSideForce(), 1e-3);
		assertEquals(2 * SOFTENED, accelerometer.getAcceleration(), 1e-3);
		assertEquals(accelerometer.getSideForce(), accelerometer.getGreatestLeftsideForce(), 0);
		assertEquals(accelerometer.getAcceleration(), accelerometer.getGreatestForwardAcceleration(), 0);

		// Gravity on +x: side force comes from y with its sign turned.
		push(new float[] { 9.8f, 0, 0 }, new float[] { 0, 1, 0 });
		assertEquals(-SOFTENED, accelerometer.getSideForce(), 1e-3);
		assertEquals(accelerometer.getSideForce(), accelerometer.getGreatestRightsideForce(), 0);

		// Gravity on -x: y keeps its sign, and z gives acceleration, so -2 is a deceleration.
		push(new float[] { -9.8f, 0, 0 }, new float[] { 0, 1, -2 });
		assertEquals(SOFTENED, accelerometer.getSideForce(), 1e-3);
		assertEquals(-2 * SOFTENED, accelerometer.getAcceleration(), 1e-3);
		assertEquals(accelerometer.getAcceleration(), accelerometer.getGreatestDecceleration(), 0);

		push(new float[] { 0, 0, 9.8f }, new float[] { 1, 2, 0 });
		assertEquals(SOFTENED, accelerometer.getSideForce(), 1e-3);
		assertEquals(2 * SOFTENED, accelerometer.getAcceleration(), 1e-3);

		push(new float[] { 0, 0, -9.8f }, new float[] { 1, 1, 0 });
		assertEquals(0, accelerometer.getSideForce(), 1e-6);
		assertEquals(0, accelerometer.getAcceleration(), 1e-6);
	}
}
