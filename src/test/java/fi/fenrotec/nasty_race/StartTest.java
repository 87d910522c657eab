/*
 * Checks with Robolectric that the splash screen starts StartupActivity within a second, and that
 * this activity, built from the intent the splash sent, shows both the fb_login and login views.
 */
package fi.fenrotec.nasty_race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import fi.fenrotec.nasty_race.startup.SplashActivity;
import fi.fenrotec.nasty_race.startup.StartupActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashLeadsToTheLoginForm() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The main looper is paused under Robolectric, so tasks the splash posts with up to a
		// second's delay run only here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, next).setup().get();
		assertNotNull(startup.findViewById(R.id.fb_login));
		assertNotNull(startup.findViewById(R.id.login));
	}
}
