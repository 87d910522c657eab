/*
 * The start command's host (Robolectric plays the device; run with `mvn -B test -Dtest=StartApp`).
 * Starts the backend stand-in, launches SplashActivity, lets its splash time pass and follows the
 * activity it starts; then logs in the data file's driver, opens each tab and drives a race, as a
 * driver taps through them, with GPS and accelerometer readings sent through the host. It prints
 * what each screen shows and writes a screenshot of each to target/screens/.
 */
package fi.fenrotec.host;

import static fi.fenrotec.host.Host.follow;
import static fi.fenrotec.host.Host.idleUntil;
import static fi.fenrotec.host.Host.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.location.GpsStatus;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.db.DatabaseHelper;
import fi.fenrotec.nasty_race.helper.Utilities;
import fi.fenrotec.nasty_race.main.MainActivity;
import fi.fenrotec.nasty_race.startup.SplashActivity;
import fi.fenrotec.nasty_race.sensing.FullStateRefreshSensing;
import fi.fenrotec.nasty_race.startup.StartupActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendStandIn.start();
		Sensor accelerometer = Host.addAccelerometer();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
		show("1-splash", splash);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		StartupActivity startup = follow(splash, StartupActivity.class).visible().get();
		show("2-startup", startup);

		Host.logIn(startup, "driver@example.com", "secret");
		final MainActivity main = follow(startup, MainActivity.class).visible().get();
		show("3-main", main);
		tap(main, R.id.to_dashboard);
		show("4-dashboard", main);
		tap(main, R.id.to_metrics);
		show("5-metrics", main);
		tap(main, R.id.to_badges);
		idleUntil(() -> ((ListView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.fragment_container)).getChildAt(0)).getChildAt(0)).getCount() > 0);
		show("6-badges", main);
		tap(main, R.id.to_settings);
		show("7-settings", main);

		tap(main, R.id.to_metrics);
		tap(main, R.id.toggle_race);
		DialogFragment eula = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EULA");
		show("8-eula", eula.getDialog().getWindow().getDecorView(), eula);
		((CheckBox) eula.getDialog().findViewById(R.id.checkbox)).setChecked(true);
		eula.getDialog().findViewById(R.id.accept).performClick();
		final FullStateRefreshSensing sensing = Utilities.getSensing(main);
		idleUntil(() -> sensing.isRunning());
		Host.gps().sendGpsStatus(GpsStatus.GPS_EVENT_FIRST_FIX);
		long now = System.currentTimeMillis();
		for (int second = 1; second <= 5; second++) {
			Host.sendLocation(60 + second * 0.0003, 8 + 2 * second, now + second * 1000);
			Host.sendAcceleration(accelerometer, 0.3f * second, 9.8f, 1.5f, (now + second * 1000) * 1000000L);
		}
		Thread.sleep(1100);
		show("9-race", main);
		SQLiteDatabase db = new DatabaseHelper(main).getReadableDatabase();
		System.out.println("rows while racing: races " + DatabaseUtils.queryNumEntries(db, "NastyRace_Races") + ", locations "
				+ DatabaseUtils.queryNumEntries(db, "NastyRace_Location") + ", sensors "
				+ DatabaseUtils.queryNumEntries(db, "NastyRace_Sensor"));
		String[] before = BackendStandIn.uploadDir().list();
		tap(main, R.id.toggle_race);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "Race uploaded".equals(ShadowToast.getTextOfLatestToast()));
		List<String> uploaded = new ArrayList<String>(Arrays.asList(BackendStandIn.uploadDir().list()));
		uploaded.removeAll(before == null ? Arrays.<String>asList() : Arrays.asList(before));
		System.out.println("Race uploaded; the backend stand-in keeps it as " + uploaded + " in " + BackendStandIn.uploadDir()
				+ "; locations left here: " + DatabaseUtils.queryNumEntries(db, "NastyRace_Location"));
	}

	/** Prints the texts and images of the screen and writes its picture. */
	private static void show(String name, Activity activity) throws Exception {
		show(name, activity.getWindow().getDecorView(), activity);
	}

	private static void show(String name, View root, Object screen) throws Exception {
		idleUntil(() -> true);
		Thread.sleep(300);
		idleUntil(() -> true);
		StringBuilder text = new StringBuilder("== " + name + " (" + screen.getClass().getSimpleName() + ")\n");
		describe(root, text);
		System.out.print(text);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			CharSequence shown = textView.getText().length() > 0 ? textView.getText() : "(" + textView.getHint() + ")";
			text.append("  ").append(id).append(": ").append(shown).append('\n');
		} else if (view instanceof ImageView) {
			text.append("  ").append(id).append(": [image").append(view.isSelected() ? ", selected" : "").append("]\n");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), text);
	}
}
