/*
 * Robolectric tests of registering, email and Facebook login, a recreated startup form, a restart
 * with a stored login, and logging out and back in on the settings screen. Before each test
 * BackendStandIn is started and a fresh StartupActivity is built. Tests drive views through Host's
 * tap, type and logIn helpers and wait with idleUntil for background calls before checking
 * dialogs, toasts, started activities and the application's stored user. dialogTitled is also used
 * by MainScreenTest and RaceTest.
 */
package fi.fenrotec.nasty_race;

import static fi.fenrotec.host.Host.follow;
import static fi.fenrotec.host.Host.idleUntil;
import static fi.fenrotec.host.Host.logIn;
import static fi.fenrotec.host.Host.tap;
import static fi.fenrotec.host.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import fi.fenrotec.host.BackendStandIn;
import fi.fenrotec.host.Host;
import fi.fenrotec.nasty_race.facebook.FBUtility;
import fi.fenrotec.nasty_race.facebook.SessionEvents;
import fi.fenrotec.nasty_race.main.MainActivity;
import fi.fenrotec.nasty_race.startup.StartupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Replaced in tests that recreate or restart the startup activity.
	 */
	private StartupActivity startup;
	private NastyRaceApplication app;

	@Before
	public void startAtTheLoginForm() throws Exception {
		BackendStandIn.start();
		startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// The cast relies on the application under test being a NastyRaceApplication.
		app = (NastyRaceApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Waits until the most recent AlertDialog carries exactly this title, so an earlier dialog
	 * with another title never satisfies it. Then returns that dialog for further checks.
	 */
	static AlertDialog dialogTitled(final String title) {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Switches to the registering form first. Names and location are fixed. Password and
	 * confirmation are separate so a test can make them differ.
	 */
	private void register(String email, String password, String confirmation) {
		tap(startup, R.id.swap_to_registering);
		type(startup, R.id.email, email);
		type(startup, R.id.first_name, "Reg");
		type(startup, R.id.last_name, "Istrant");
		type(startup, R.id.password, password);
		type(startup, R.id.password_confirmation, confirmation);
		type(startup, R.id.location, "Turku");
		tap(startup, R.id.register);
	}

	@Test
	public void registeringStoresTheDriverAndSwapsToLogin() {
		register("new.driver@example.com", "pass", "pass");
		// The dialog is awaited before any check, because registering completes in the background.
		dialogTitled("Registering succeeded");
		assertTrue(app.driverHasLoggedIn());
		assertEquals("new.driver@example.com", app.getUserInfo().getEmail());
		// After success the login form is shown and the register button is gone.
		assertNotNull(startup.findViewById(R.id.login));
		assertNull(startup.findViewById(R.id.register));
	}

	@Test
	public void refusedRegistrationListsTheFieldErrorsAndStoresNothing() {
		// An empty email plus a mismatched confirmation should produce one "field:\n\terror" block
		// for each of the two fields.
		register("", "pass", "other");
		String message = shadowOf(dialogTitled("Registering failed")).getMessage().toString();
		assertTrue(message, message.contains("email:\n\tcan't be blank"));
		assertTrue(message, message.contains("password:\n\tdoesn't match confirmation"));
		assertFalse(app.driverHasLoggedIn());
	}

	@Test
	public void aRotatedFormKeepsItsFieldsAndItsSwapButtons() {
		ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
		tap(controller.get(), R.id.swap_to_registering);
		type(controller.get(), R.id.email, "rotated@example.com");
		// recreate destroys the activity and builds a new one from its saved state, as a rotation
		// does.
		startup = controller.recreate().get();
		tap(startup, R.id.swap_to_registering);
		assertNotNull(startup.findViewById(R.id.register));
		assertEquals("rotated@example.com", ((TextView) startup.findViewById(R.id.email)).getText().toString());
		tap(startup, R.id.swap_to_login);
		assertNotNull(startup.findViewById(R.id.login));
	}

	@Test
	public void emailLoginGreetsAndOpensTheMainScreen() {
		logIn(startup, "driver@example.com", "secret");
		follow(startup, MainActivity.class);
		// The greeting uses the nickname returned for this account, also stored in the user info.
		assertEquals("Hello Dana!", ShadowToast.getTextOfLatestToast());
		assertEquals("Dana", app.getUserInfo().getNickname());
	}

	@Test
	public void wrongPasswordShowsTheBackendErrorAndKeepsTheForm() {
		// The wrong password must leave the driver logged out, start no activity and keep the
		// typed password in the field.
		logIn(startup, "driver@example.com", "wrong");
		assertEquals("Invalid email or password.", shadowOf(dialogTitled("Login failed")).getMessage().toString());
		assertFalse(app.driverHasLoggedIn());
		assertNull(shadowOf(startup).getNextStartedActivity());
		assertEquals("wrong", ((TextView) startup.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void facebookLoginStoresTheDriverAndSessionAndOpensTheMainScreen() {
		tap(startup, R.id.fb_login);
		follow(startup, MainActivity.class);
		assertTrue(app.getUserInfo().getFacebookUID().startsWith("fb"));
		// The file and key match SessionStore's KEY and TOKEN, so the Facebook login must have
		// saved the session.
		assertEquals(FBUtility.mFacebook.getAccessToken(),
				app.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getString("access_token", null));
	}

	@Test
	public void facebookEventsForAScreenWithoutListenersReachNobody() {
		// The activity is built but never created. The test passes as long as none of the four
		// event calls throws.
		Activity screen = Robolectric.buildActivity(Activity.class).get();
		SessionEvents.onLoginSuccess(screen);
		SessionEvents.onLoginError(screen, "Action Canceled");
		SessionEvents.onLogoutBegin(screen);
		SessionEvents.onLogoutFinish(screen);
	}

	@Test
	public void aLoggedInDriverStartingAgainGoesStraightToTheMainScreen() {
		logIn(startup, "driver@example.com", "secret");
		// Waits for the login to be stored, because the restarted application only sees what was
		// persisted.
		idleUntil(() -> app.driverHasLoggedIn());
		NastyRaceApplication restarted = Host.restartedApp();
		// Makes the next activity use the restarted application. The assertion two lines down
		// confirms this.
		RuntimeEnvironment.application = restarted;
		startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertTrue(startup.getApplication() == restarted);
		follow(startup, MainActivity.class);
		// StartupActivity finishes itself once it has forwarded a logged-in driver.
		assertTrue(startup.isFinishing());
	}

	/**
	 * Logs in, opens MainActivity and its settings tab, and waits for the "Garage update" toast
	 * that shows the cars have loaded.
	 */
	private MainActivity settingsScreen() {
		logIn(startup, "driver@example.com", "secret");
		MainActivity main = follow(startup, MainActivity.class).get();
		tap(main, R.id.to_settings);
		idleUntil(() -> "Garage update".equals(ShadowToast.getTextOfLatestToast()));
		return main;
	}

	@Test
	public void settingsLogOutAndLogInAgain() {
		final MainActivity main = settingsScreen();
		// This account has two cars. After logout the spinner must be empty, the email field
		// visible and logout disabled.
		assertEquals(2, ((Spinner) main.findViewById(R.id.carSpinner)).getAdapter().getCount());
		tap(main, R.id.btnLogout);
		assertFalse(app.driverHasLoggedIn());
		assertEquals(0, ((Spinner) main.findViewById(R.id.carSpinner)).getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tfieldEmail).getVisibility());
		assertFalse(main.findViewById(R.id.btnLogout).isEnabled());

		type(main, R.id.tfieldEmail, "driver@example.com");
		type(main, R.id.txtPassword, "secret");
		// Clears the toast left over from settingsScreen, so the wait below only matches the toast
		// from this second login.
		ShadowToast.reset();
		tap(main, R.id.btnLogin);
		idleUntil(() -> "Garage update".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("driver@example.com", ((TextView) main.findViewById(R.id.txtLoginEmail)).getText().toString());
		assertTrue(main.findViewById(R.id.btnLogout).isEnabled());
		assertEquals(View.GONE, main.findViewById(R.id.tfieldEmail).getVisibility());
	}

	@Test
	public void settingsFacebookLoginRefreshesTheScreen() {
		final MainActivity main = settingsScreen();
		tap(main, R.id.btnLogout);
		// The reset has the same purpose here: only the Facebook login's own garage toast should
		// end the wait.
		ShadowToast.reset();
		tap(main, R.id.btnRegisterWithFacebook);
		idleUntil(() -> "Garage update".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtLoginEmail).getVisibility());
		// After a Facebook login the shown login email begins with "facebook".
		assertTrue(((TextView) main.findViewById(R.id.txtLoginEmail)).getText().toString().startsWith("facebook"));
		assertTrue(app.getUserInfo().getFacebookUID().startsWith("fb"));
	}
}
