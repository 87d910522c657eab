/*
 * Checks how the three needle animators map readings to dial angles in degrees. Forces come in
 * m/s², written as multiples of standard gravity, and speeds come in m/s, written as km/h or mph
 * divided by their factors.
 */
package fi.fenrotec.nasty_race.main.pinanimators;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.helper.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinAnimatorTest {

	private static final double G = 9.80665;
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void accelerationNeedleFollowsTheGaugeScaleAndClamps() {
		AccelPinAnimator pin = new AccelPinAnimator(activity, R.drawable.tachometer_pointer, 0,
				R.drawable.tachometer_max_pointer, 1, 0, 0, 0);
		// Expected angles are 60 at -1 g, 95 at 0.5 g, 180 at 1.5 g and 265 at 2.5 g, which is 85
		// degrees per g above 0.5 g; 4 g stops at 300.
		assertEquals(60, pin.getRotationAngle(-G), 1e-9);
		assertEquals(95, pin.getRotationAngle(0.5 * G), 1e-9);
		assertEquals(180, pin.getRotationAngle(1.5 * G), 1e-9);
		assertEquals(265, pin.getRotationAngle(2.5 * G), 1e-9);
		assertEquals(300, pin.getRotationAngle(4 * G), 1e-9);
	}

	@Test
	public void sideForceNeedleSwingsBetweenSixtyDegreesEachWay() {
		SideForcePinAnimator pin = new SideForcePinAnimator(activity, R.drawable.angle_meter_scale_pointer,
				R.drawable.angle_meter_scale_max_pointer, R.drawable.angle_meter_scale_max_pointer, 1, 0, 0, 0);
		// A push of 0.75 g turns the needle 30 degrees the other way, which is 40 per g, so 2 g,
		// which would be 80, is held at 60.
		assertEquals(0, pin.getRotationAngle(0), 1e-9);
		assertEquals(-30, pin.getRotationAngle(0.75 * G), 1e-9);
		assertEquals(60, pin.getRotationAngle(-2 * G), 1e-9);
		assertEquals(-60, pin.getRotationAngle(2 * G), 1e-9);
	}

	@Test
	public void speedNeedleHasAScaleForEachUnit() {
		SpeedPinAnimator pin = new SpeedPinAnimator(activity, R.drawable.speedometer_pointer, 0,
				R.drawable.speedo_max_pointer, 1, 0, 0, 0);
		assertEquals(-86, pin.getRotationAngle(0), 1e-9);
		assertEquals(-67 + 60 * 0.935, pin.getRotationAngle(100 / 3.6), 1e-6);
		assertEquals(66 + 20 * 0.96, pin.getRotationAngle(200 / 3.6), 1e-6);
		assertEquals(113 + 1.05 * 72, pin.getRotationAngle(400 / 3.6), 1e-9);
		// The setting is toggled without rebuilding the pin, and the same pin is then expected to
		// use the mph scale.
		new UserSettings(activity).toggleUnits();
		assertEquals(28.75, pin.getRotationAngle(90 / 2.236936), 1e-6);
		assertEquals(190.75, pin.getRotationAngle(200 / 2.236936), 1e-9);
	}
}
