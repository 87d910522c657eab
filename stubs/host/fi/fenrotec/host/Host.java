/*
 * The host's part (Robolectric plays the device): waiting for the app's background calls, typing,
 * tapping, and following the activities that the app starts.
 */
package fi.fenrotec.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import fi.fenrotec.nasty_race.NastyRaceApplication;
import fi.fenrotec.nasty_race.R;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class Host {

	/** Runs the main looper until the condition holds, as background calls post their results. */
	public static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new AssertionError("condition did not hold in time");
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity that the given one starts, and brings it up. */
	public static <T extends Activity> ActivityController<T> follow(final Activity from, Class<T> to) {
		idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		if (!next.getComponent().getClassName().equals(to.getName()))
			throw new AssertionError("started " + next);
		return Robolectric.buildActivity(to, next).setup();
	}

	/** Logs in with email and password on the startup screen's login form. */
	public static void logIn(Activity startup, String email, String password) {
		type(startup, R.id.email, email);
		type(startup, R.id.password, password);
		tap(startup, R.id.login);
	}

	/** Gives the device an accelerometer, which Robolectric's has not; before the app senses. */
	public static Sensor addAccelerometer() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(accelerometer);
		return accelerometer;
	}

	/** The device's GPS, which also sends GPS status events. */
	public static ShadowGpsLocationManager gps() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/** A GPS location at the given latitude, speed (m/s) and time (ms). */
	public static Location location(double latitude, float speed, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(24.9);
		location.setSpeed(speed);
		location.setTime(time);
		return location;
	}

	/** Sends a GPS location to the app's listeners. */
	public static void sendLocation(double latitude, float speed, long time) {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location(latitude, speed, time));
		idleUntil(() -> true);
	}

	/** The app as it starts again: a new Application created from what the old one stored. */
	public static NastyRaceApplication restartedApp() {
		NastyRaceApplication restarted = new NastyRaceApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, restarted, "attach",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		restarted.onCreate();
		return restarted;
	}

	/** An accelerometer reading (m/s², timestamp in ns), sent to the app's listeners. */
	public static void sendAcceleration(Sensor accelerometer, float x, float y, float z, long timestamp) {
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
						.setValues(new float[] { x, y, z }).setTimestamp(timestamp)
						.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
	}
}
