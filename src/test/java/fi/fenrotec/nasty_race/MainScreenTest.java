package fi.fenrotec.nasty_race;

import static fi.fenrotec.host.Host.follow;
import static fi.fenrotec.host.Host.idleUntil;
import static fi.fenrotec.host.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import fi.fenrotec.host.BackendStandIn;
import fi.fenrotec.host.Host;
import fi.fenrotec.nasty_race.main.MainActivity;
import fi.fenrotec.nasty_race.startup.StartupActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private NastyRaceApplication app;
	private MainActivity main;

	@Before
	public void logInAndOpenTheMainScreen() throws Exception {
		BackendStandIn.start();
		app = (NastyRaceApplication) RuntimeEnvironment.getApplication();
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		Host.logIn(startup, "driver@example.com", "secret");
		main = follow(startup, MainActivity.class).get();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first child of the first view in fragment_container, which the tests treat as
	 * the current tab's content.
	 */
	private View content() {
		return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.fragment_container)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void tabsSwapTheContentAndShowWhichIsSelected() {
		// Before any tab is tapped, the content is the greetings TextView.
		assertEquals(main.getString(R.string.greetings_message), ((TextView) content()).getText().toString());
		tap(main, R.id.to_metrics);
		assertNotNull(main.findViewById(R.id.speed));
		// Each tab marks both its button and its status view as selected. Switching tabs clears
		// the previous tab's two views.
		assertTrue(main.findViewById(R.id.to_metrics_button).isSelected());
		tap(main, R.id.to_badges);
		assertTrue(content() instanceof ListView);
		assertTrue(main.findViewById(R.id.to_badges_status).isSelected());
		assertFalse(main.findViewById(R.id.to_metrics_button).isSelected());
		assertFalse(main.findViewById(R.id.to_metrics_status).isSelected());
	}

	@Test
	public void aDriverWhoIsNotLoggedInGetsTheNotLoggedInDialog() {
		// After logoutDriver the dashboard tab is refused: a dialog appears, the tab stays
		// unselected and the greeting remains.
		app.logoutDriver();
		tap(main, R.id.to_dashboard);
		AccountTest.dialogTitled("Not logged in");
		assertFalse(main.findViewById(R.id.to_dashboard_button).isSelected());
		assertEquals(main.getString(R.string.greetings_message), ((TextView) content()).getText().toString());
	}

	@Test
	public void metricsShowTheSensingStateWithUnits() {
		tap(main, R.id.to_metrics);
		// Every metric starts at zero before any sensing, shown with km/h units by default.
		assertEquals("0", text(R.id.speed));
		assertEquals("km/h", text(R.id.speed_unit));
		assertEquals("m/s\u00B2", text(R.id.acceleration_unit));
		assertEquals("(0/0)", text(R.id.acceleration_min_max));
		assertEquals("(0)", text(R.id.side_force_min_max));
		assertEquals("0 km", text(R.id.distance));
		assertEquals("0 min", text(R.id.duration));
	}

	@Test
	public void dashboardShowsTheKmhMeterWithItsNeedles() {
		tap(main, R.id.to_dashboard);
		assertEquals(View.VISIBLE, main.findViewById(R.id.imgMeter).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.imgMeterMph).getVisibility());
		ViewGroup pins = (ViewGroup) main.findViewById(R.id.meterPinLayout);
		// Expects 13 children. Child 2 is the text "0", and child 12, the last one, carries a
		// RotateAnimation.
		assertEquals(2 + 4 + 7, pins.getChildCount());
		assertEquals("0", ((TextView) pins.getChildAt(2)).getText().toString());
		assertTrue(pins.getChildAt(12).getAnimation() instanceof RotateAnimation);
	}

	@Test
	public void badgesAreListedWithTheirImages() {
		tap(main, R.id.to_badges);
		// The list is read only after the "Badges updated" toast, which shows the badges call has
		// finished.
		idleUntil(() -> "Badges updated".equals(ShadowToast.getTextOfLatestToast()));
		final ListView list = (ListView) content();
		assertEquals(2, list.getCount());
		// Images load in the background, so the test waits until the first row holds a decoded
		// bitmap.
		idleUntil(() -> {
			ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.image);
			return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
		});
		assertEquals("First race", ((TextView) list.getChildAt(0).findViewById(R.id.header)).getText().toString());
		assertEquals("Raced after midnight.", ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void anImageDownloadClosesItsStream() throws Exception {
		final AtomicBoolean closed = new AtomicBoolean();
		// A zero-byte stream whose close only sets the flag. The download gets no image data and
		// must still close the stream.
		final InputStream stream = new ByteArrayInputStream(new byte[0]) {
			public void close() {
				closed.set(true);
			}
		};
		// A null context with an explicit handler lets the "image" scheme resolve without any
		// registered protocol handler.
		URL url = new URL(null, "image:badge", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					public void connect() {
					}

					public InputStream getInputStream() {
						return stream;
					}
				};
			}
		});
		app.getImageDownloader().setImage(url, new ImageView(main), new ProgressBar(main));
		// The test can only finish once setImage's download has called close on the stream.
		idleUntil(closed::get);
	}

	@Test
	public void refusedBadgesCallShowsTheBadgesErrorDialog() {
		// An auth token the backend does not know makes the badges call fail with this message.
		app.getUserInfo().setAuthToken("unknown");
		tap(main, R.id.to_badges);
		assertEquals("You need to sign in before continuing.",
				shadowOf(AccountTest.dialogTitled("Badges could not be updated")).getMessage().toString());
	}

	@Test
	public void milesPerHourChangesButtonsMetricsAndMeter() {
		tap(main, R.id.to_settings);
		idleUntil(() -> "Garage update".equals(ShadowToast.getTextOfLatestToast()));
		tap(main, R.id.btnMPH);
		// A fresh UserSettings reads the stored unit choice, so this checks that the choice was
		// persisted and not only shown on screen.
		assertFalse(new fi.fenrotec.nasty_race.helper.UserSettings(main).usesSIUnits());
		ImageView mph = (ImageView) main.findViewById(R.id.btnMPH);
		// The MPH button's image must come from its active drawable.
		assertEquals(R.drawable.ss_mph_button_active, shadowOf(mph.getDrawable()).getCreatedFromResId());
		tap(main, R.id.to_metrics);
		assertEquals("mph", text(R.id.speed_unit));
		assertEquals("0 miles", text(R.id.distance));
		tap(main, R.id.to_dashboard);
		assertEquals(View.VISIBLE, main.findViewById(R.id.imgMeterMph).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.imgMeter).getVisibility());
	}

	@Test
	public void pressingTheActiveUnitButtonAgainKeepsItsUnit() {
		tap(main, R.id.to_settings);
		tap(main, R.id.btnMPH);
		// Tapping the active unit a second time must not toggle back. Each pair of taps checks
		// this for one unit.
		tap(main, R.id.btnMPH);
		assertFalse(new fi.fenrotec.nasty_race.helper.UserSettings(main).usesSIUnits());
		tap(main, R.id.btnKMPH);
		tap(main, R.id.btnKMPH);
		assertTrue(new fi.fenrotec.nasty_race.helper.UserSettings(main).usesSIUnits());
	}

	@Test
	public void theChosenCarIsKeptAcrossARestart() {
		tap(main, R.id.to_settings);
		idleUntil(() -> "Garage update".equals(ShadowToast.getTextOfLatestToast()));
		((Spinner) main.findViewById(R.id.carSpinner)).setSelection(1);
		idleUntil(() -> "12".equals(app.getSelectedCarId()));

		// The restarted application reads the car id from persisted state, so "12" must have been
		// saved.
		NastyRaceApplication restarted = Host.restartedApp();
		assertEquals("12", restarted.getSelectedCarId());
	}
}
