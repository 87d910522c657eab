/*
 * Robolectric tests of a race's lifecycle. They cover the GPS and EULA checks before a start, the
 * car stored with the race, how often the battery tip shows, the recording of locations and
 * accelerometer samples with the metrics they produce, both choices of the stop dialog, the upload
 * of the race database and a refused upload. Host feeds GPS status, locations and sensor events
 * stamped from one advancing clock. Tests check the SQLite tables named in RACES, LOCATIONS and
 * SENSORS and the files under BackendStandIn.uploadDir().
 */
package fi.fenrotec.nasty_race;

import static fi.fenrotec.host.Host.follow;
import static fi.fenrotec.host.Host.idleUntil;
import static fi.fenrotec.host.Host.tap;
import static fi.fenrotec.host.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import fi.fenrotec.host.BackendStandIn;
import fi.fenrotec.host.Host;
import fi.fenrotec.nasty_race.db.DatabaseHelper;
import fi.fenrotec.nasty_race.db.SensorsAdapter;
import fi.fenrotec.nasty_race.main.MainActivity;
import fi.fenrotec.nasty_race.sensing.FullStateRefreshSensing;
import fi.fenrotec.nasty_race.startup.StartupActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RaceTest {

	/**
	 * Table names read directly through DatabaseHelper and in uploaded race files.
	 */
	static final String RACES = "NastyRace_Races", LOCATIONS = "NastyRace_Location", SENSORS = "NastyRace_Sensor";

	private NastyRaceApplication app;
	private Sensor accelerometer;
	private StartupActivity startup;
	private MainActivity main;
	private FullStateRefreshSensing sensing;
	/**
	 * Shared timestamp source in milliseconds. location and accelerate each advance it by 1000
	 * before using it.
	 */
	private long clock = System.currentTimeMillis();

	@Before
	public void startTheApp() throws Exception {
		BackendStandIn.start();
		accelerometer = Host.addAccelerometer();
		app = (NastyRaceApplication) RuntimeEnvironment.getApplication();
		startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
	}

	@After
	public void stopTheRaceTimers() {
		// sensing is null when a test never opened the main screen. A race still running is
		// stopped so its timers do not outlive the test.
		if (sensing != null && sensing.isRunning())
			sensing.stopSensing();
	}

	private void openMain(String email) {
		Host.logIn(startup, email, "secret");
		main = follow(startup, MainActivity.class).get();
		sensing = app.getSensing();
	}

	private void openMainAsNewDriver() {
		// nanoTime makes each registered email new, so registering never runs into an existing
		// account.
		String email = "new" + System.nanoTime() + "@example.com";
		tap(startup, R.id.swap_to_registering);
		type(startup, R.id.email, email);
		type(startup, R.id.password, "secret");
		type(startup, R.id.password_confirmation, "secret");
		tap(startup, R.id.register);
		// Registration has to finish before logging in with the new account.
		AccountTest.dialogTitled("Registering succeeded");
		openMain(email);
	}

	private void startRaceWithCar() {
		openMain("racer@example.com");
		tap(main, R.id.to_settings);
		// Waits until the settings screen has selected car "21" for this driver, so the race
		// starts with that car.
		idleUntil(() -> "21".equals(app.getSelectedCarId()));
		tap(main, R.id.toggle_race);
	}

	private void fix() {
		Host.gps().sendGpsStatus(GpsStatus.GPS_EVENT_FIRST_FIX);
		idleUntil(() -> true);
	}

	private void location(double latitude, float speed) {
		// Each location is stamped 1000 ms after the previous event.
		Host.sendLocation(latitude, speed, clock += 1000);
	}

	private void accelerate(float x, float y, float z) {
		// Sensor timestamps are in nanoseconds: a clock of 5000 ms becomes 5,000,000,000 ns.
		Host.sendAcceleration(accelerometer, x, y, z, (clock += 1000) * 1000000L);
	}

	static long rows(SQLiteDatabase db, String table) {
		return DatabaseUtils.queryNumEntries(db, table);
	}

	private long rows(String table) {
		// Opens a new helper on every call, so each count sees what has been committed so far.
		return rows(new DatabaseHelper(app).getReadableDatabase(), table);
	}

	/**
	 * Returns null when no fragment with that tag is attached.
	 */
	private DialogFragment dialogFragment(String tag) {
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void withGpsOffTheRaceDoesNotStart() {
		openMain("racer@example.com");
		// Turns the GPS provider off, so starting a race must show the GPS dialog and leave
		// sensing stopped.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		tap(main, R.id.toggle_race);
		AccountTest.dialogTitled("GPS not enabled");
		assertFalse(sensing.isRunning());
	}

	@Test
	public void acceptingTheEulaStartsTheRaceAndSurvivesARestart() {
		openMainAsNewDriver();
		tap(main, R.id.toggle_race);
		DialogFragment eula = dialogFragment("EULA");
		View accept = eula.getDialog().findViewById(R.id.accept);
		// Accept stays disabled until the checkbox is ticked.
		assertFalse(accept.isEnabled());
		((CheckBox) eula.getDialog().findViewById(R.id.checkbox)).setChecked(true);
		assertTrue(accept.isEnabled());
		accept.performClick();
		idleUntil(() -> "EULA approved".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(sensing.isRunning());
		// Waits until the stored user_info JSON records the acceptance, because the restarted
		// application reads only that stored copy.
		idleUntil(() -> app.getSharedPreferences("user_session_settings", Context.MODE_PRIVATE)
				.getString("user_info", "").contains("\"eula_accepted\":true"));
		NastyRaceApplication restarted = Host.restartedApp();
		assertTrue(restarted.driverHasLoggedIn());
		assertFalse(restarted.driverHasNotAcceptedEULA());
	}

	@Test
	public void decliningTheEulaStartsNothing() {
		openMainAsNewDriver();
		tap(main, R.id.toggle_race);
		DialogFragment eula = dialogFragment("EULA");
		eula.getDialog().findViewById(R.id.decline).performClick();
		// Waits until the EULA fragment is gone, so the checks below see the state after
		// declining.
		idleUntil(() -> dialogFragment("EULA") == null);
		assertFalse(sensing.isRunning());
		assertTrue(app.driverHasNotAcceptedEULA());
	}

	@Test
	public void anAcceptedDriverStartsTheRaceWithTheChosenCar() {
		startRaceWithCar();
		assertTrue(sensing.isRunning());
		// The first races row must carry car id 21, the car chosen on the settings screen.
		Cursor race = new DatabaseHelper(app).getReadableDatabase().query(RACES, new String[] { "car_id" }, null, null, null, null, null);
		assertTrue(race.moveToFirst());
		assertEquals(21, race.getInt(0));
		assertTrue(main.findViewById(R.id.toggle_race_button).isSelected());
		assertTrue(main.findViewById(R.id.toggle_race_status).isSelected());
		assertNotNull(dialogFragment("TIP_DIALOG"));
		// The progress indicator shows while waiting for GPS and turns invisible after fix() sends
		// GPS_EVENT_FIRST_FIX.
		assertEquals(View.VISIBLE, main.findViewById(R.id.toggle_race_button_progress_indicator_view).getVisibility());
		fix();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.toggle_race_button_progress_indicator_view).getVisibility());
	}

	@Test
	public void theBatteryTipShowsOnTheFirstThreeStartsOnly() {
		startRaceWithCar();
		// startRaceWithCar was start 1. Each pass finds the tip from the previous start, dismisses
		// it, stops the race and starts it again, so the passes make starts 2, 3 and 4. The fourth
		// start must show no tip, and the stored count must be 3.
		for (int start = 2; start <= 4; start++) {
			assertNotNull(dialogFragment("TIP_DIALOG"));
			dialogFragment("TIP_DIALOG").dismiss();
			tap(main, R.id.toggle_race);
			tap(main, R.id.toggle_race);
			assertTrue(sensing.isRunning());
		}
		assertNull(dialogFragment("TIP_DIALOG"));
		idleUntil(() -> app.getSharedPreferences("application-settings", Context.MODE_PRIVATE)
				.getInt("battery_tip_show_times", 0) == 3);
		assertNull(Host.restartedApp().getTipToShow(main));
	}

	@Test
	public void sensingRecordsLocationsAndAccelerationAndRefreshesTheMetrics() {
		startRaceWithCar();
		tap(main, R.id.to_metrics);
		// This location arrives before GPS_EVENT_FIRST_FIX and must not be recorded.
		location(60.0, 20);
		assertEquals(0, rows(LOCATIONS));
		fix();
		location(60.0, 10);
		location(60.001, 12);
		// Six samples, 1000 ms apart, must each give a row.
		for (int i = 0; i < 6; i++)
			accelerate(0.5f, 9.8f, 1.0f);
		// This extra sample is only 1,000,000 ns (1 ms) after the sixth, and the table must still
		// hold six rows.
		Host.sendAcceleration(accelerometer, 0.5f, 9.8f, 1.0f, clock * 1000000L + 1000000L);
		assertEquals(2, rows(LOCATIONS));
		assertEquals(6, rows(SENSORS));
		final TextView speed = (TextView) main.findViewById(R.id.speed);
		// Metrics refresh asynchronously, so the test waits until the speed leaves "0" before
		// reading the other values.
		idleUntil(() -> !speed.getText().toString().equals("0"));
		assertEquals("46", speed.getText().toString());
		assertEquals("46", ((TextView) main.findViewById(R.id.speed_max)).getText().toString());
		assertEquals("0.1 km", ((TextView) main.findViewById(R.id.distance)).getText().toString());
		assertEquals("0.7", ((TextView) main.findViewById(R.id.acceleration)).getText().toString());
		assertEquals("34", ((TextView) main.findViewById(R.id.side_force)).getText().toString());
		assertEquals("0 min", ((TextView) main.findViewById(R.id.duration)).getText().toString());
	}

	/**
	 * Stops the race, checks that sensing has stopped, then clicks the given button of the "Race
	 * finished" dialog.
	 */
	private AlertDialog stopRace(int button) {
		tap(main, R.id.toggle_race);
		assertFalse(sensing.isRunning());
		AlertDialog finished = AccountTest.dialogTitled("Race finished");
		finished.getButton(button).performClick();
		return finished;
	}

	private Set<String> uploads() {
		// list returns null if the directory does not exist, which is treated as an empty set.
		String[] names = BackendStandIn.uploadDir().list();
		return new HashSet<String>(names == null ? Arrays.<String>asList() : Arrays.asList(names));
	}

	private SQLiteDatabase uploadedAfter(Set<String> before) {
		// Waits for the upload toast, then requires exactly one new file, named after the racer's
		// email, and opens it read-only as SQLite.
		idleUntil(() -> "Race uploaded".equals(ShadowToast.getTextOfLatestToast()));
		Set<String> now = uploads();
		now.removeAll(before);
		assertEquals(1, now.size());
		File file = new File(BackendStandIn.uploadDir(), now.iterator().next());
		assertTrue(file.getName().startsWith("racer@example.com-"));
		return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	private void raceAFewMeters() {
		startRaceWithCar();
		fix();
		location(60.0, 10);
		accelerate(0.5f, 9.8f, 1.0f);
	}

	@Test
	public void keepUploadsTheRaceAndThenWipesTheTables() {
		raceAFewMeters();
		Set<String> before = uploads();
		// The positive button keeps the race. The uploaded file holds its one location and one
		// sample, and the local tables end up empty.
		stopRace(DialogInterface.BUTTON_POSITIVE);
		SQLiteDatabase uploaded = uploadedAfter(before);
		assertEquals(1, rows(uploaded, LOCATIONS));
		assertEquals(1, rows(uploaded, SENSORS));
		assertEquals(0, rows(RACES) + rows(LOCATIONS) + rows(SENSORS));
	}

	@Test
	public void cleanMarksTheRaceAsNotKeepingLocationsBeforeTheUpload() {
		raceAFewMeters();
		Set<String> before = uploads();
		// The negative button still uploads the race, but with keep_location stored as 0.
		stopRace(DialogInterface.BUTTON_NEGATIVE);
		Cursor race = uploadedAfter(before).query(RACES, new String[] { "keep_location" }, null, null, null, null, null);
		assertTrue(race.moveToFirst());
		assertEquals(0, race.getInt(0));
	}

	@Test
	public void aSecondRaceOnTheSameScreenClearsTheGpsIndicationOnItsFix() {
		raceAFewMeters();
		Set<String> before = uploads();
		stopRace(DialogInterface.BUTTON_POSITIVE);
		uploadedAfter(before);
		// Starts a second race on the same MainActivity. Its indicator must again clear on the
		// first fix, and the button must be fully opaque (alpha 255).
		tap(main, R.id.toggle_race);
		assertEquals(View.VISIBLE, main.findViewById(R.id.toggle_race_button_progress_indicator_view).getVisibility());
		fix();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.toggle_race_button_progress_indicator_view).getVisibility());
		assertEquals(255, ((ImageView) main.findViewById(R.id.toggle_race_button)).getImageAlpha());
	}

	@Test
	public void upgradingThroughTheSensorsAdapterRecreatesItsTable() {
		SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
		// Upgrading through SensorsAdapter must leave an empty sensors table in place.
		SensorsAdapter.onUpgrade(db, 1, 2);
		assertEquals(0, rows(db, SENSORS));
	}

	@Test
	public void aRefusedUploadShowsTheFailureAndKeepsTheData() {
		raceAFewMeters();
		// With an auth token the backend does not know, the upload is refused. The failure dialog
		// shows and the local race and location rows stay.
		app.getUserInfo().setAuthToken("unknown");
		stopRace(DialogInterface.BUTTON_POSITIVE);
		AccountTest.dialogTitled("Failed to submit the race");
		assertEquals(1, rows(LOCATIONS));
		assertEquals(1, rows(RACES));
	}
}
