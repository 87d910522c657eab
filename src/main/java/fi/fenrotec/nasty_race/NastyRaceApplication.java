/*
 * Keeps process-wide state: the user's info, the driver's cars and the chosen car, the list
 * adapters showing those cars, a lazily built sensing object, an image cache and a battery-tip
 * counter. User info and the selected car id share one preferences file, the car list sits in
 * another under indexed keys, and a third holds app settings. onCreate restores user info and the
 * tip count; the car list is reloaded from preferences only when memory holds none.
 * updateCarCollection replaces the list, rewrites its stored copy and refills every adapter
 * registered through createCarCollectionAdapter.
 */
package fi.fenrotec.nasty_race;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fi.fenrotec.nasty_race.model.Car;
import fi.fenrotec.nasty_race.model.UserInfo;
import fi.fenrotec.nasty_race.sensing.FullStateRefreshSensing;
import fi.fenrotec.support.http_image_tools.CachingImageDownloader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NastyRaceApplication extends Application {
	private static final String APPLICATION_SETTINGS = "application-settings";
	private static final String USER_SESSION_SETTINGS = "user_session_settings";
	private static final String CAR_SETTINGS = "car_settings";
	/**
	 * Kept in the session file, so logoutDriver can write it back after wiping the session.
	 */
	private static final String USER_SELECTED_CAR_ID = "user_selected_car_id";

	/**
	 * Each car field is stored under its prefix plus the car's list index, e.g. car_make0,
	 * car_make1, with car_count holding how many.
	 */
	private static final String CAR_CATEGORY = "car_category";
	private static final String CAR_ID = "car_id";
	private static final String CAR_MAKE = "car_make";
	private static final String CAR_MODEL = "car_model";
	private static final String CAR_YEAR = "car_year";

	private static final String BATTERY_TIP_SHOW_TIMES = "battery_tip_show_times";

	private static final int SHOW_POWER_TIP_THIS_MANY_TIMES = 3;

	/**
	 * Built on first call and reused; synchronized so two threads cannot each build one.
	 */
	public synchronized FullStateRefreshSensing getSensing() {
		if (sensing == null)
			sensing = new FullStateRefreshSensing(getApplicationContext(), this);

		return sensing;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	private UserInfo userInfo;
	private int batteryTipShowTimes;

	@Override
	public void onCreate() {
		super.onCreate();

		userInfo = UserInfo.loadFromSettings(getUserSessionPreferences());
		batteryTipShowTimes = getApplicationSettings().getInt(BATTERY_TIP_SHOW_TIMES, 0);
	}

	private SharedPreferences getUserSessionPreferences() {
		return getSharedPreferences(USER_SESSION_SETTINGS, MODE_PRIVATE);
	}

	private SharedPreferences getApplicationSettings() {
		return getSharedPreferences(APPLICATION_SETTINGS, MODE_PRIVATE);
	}

	/**
	 * Stored as well, so the next onCreate can restore this user.
	 */
	public void updateUserInfo(JSONObject data) {
		userInfo = new UserInfo(data);
		userInfo.cacheInSettings(getUserSessionPreferences());
	}

	public boolean driverHasLoggedIn() {
		UserInfo info = getUserInfo();
		// A user without an auth token counts as logged out.
		return info != null && info.getAuthToken() != null;
	}

	public void logoutDriver() {
		userInfo = null;
		// Read before the wipe, since resolving the stored id may need the car preferences cleared
		// next.
		Car selected = getSelectedCar();
		getCarSettings().edit().clear().commit();
		Editor sessionEditor = getUserSessionPreferences().edit().clear();
		// Writing the id back after clear() lets the same car be preselected at the next login.
		if (selected != null)
			sessionEditor.putInt(USER_SELECTED_CAR_ID, selected.getId());
		sessionEditor.commit();
	}

	public void updateCarCollection(String jsontext) {
		JSONArray carArray = null;
		try {
			carArray = new JSONArray(jsontext);
		} catch (JSONException je) {
			je.printStackTrace();
			return;
		}

		// Resolves and caches selectedCar while the stored id can still be matched against the old
		// cars.
		Car selected = getSelectedCar();

		carCollection.clear();

		for (int index = 0; index < carArray.length(); index++) {
			try {
				JSONObject data = carArray.getJSONObject(index);
				Car car = new Car(data);
				carCollection.add(car);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		SharedPreferences carSettings = getCarSettings();
		// clear() drops keys of a longer earlier list, e.g. car_make5 after shrinking from six
		// cars to two.
		Editor carEditor = carSettings.edit().clear().putInt("car_count", carCollection.size());
		for (int index = 0; index < carCollection.size(); index++) {
			Car car = carCollection.get(index);
			carEditor.putString(CAR_CATEGORY + index, car.getCategory())
					.putInt(CAR_ID + index, car.getId())
					.putString(CAR_MAKE + index, car.getMake())
					.putString(CAR_MODEL + index, car.getModel())
					.putInt(CAR_YEAR + index, car.getYear());
		}
		carEditor.commit();

		// Each adapter is refilled from scratch, so its order matches carCollection.
		for (ArrayAdapter<Car> adapter : carCollectionAdapters) {
			adapter.clear();
			for (Car car : carCollection)
				adapter.add(car);
		}
	}

	private SharedPreferences getCarSettings() {
		return getSharedPreferences(CAR_SETTINGS, MODE_PRIVATE);
	}

	/**
	 * Car spinners use this in creating adapter to use on UI thread. This
	 * method loads initial list as it is and adds adapter to collection which
	 * are picked up when car collection changes. You should destroy adapter
	 * using {@link #destroyCarCollectionAdapter(Object)} with the adapter itself
	 * _at the same time_ when you destroy
	 * <code>Activity</code>, <code>Dialog</code> or what ever you are displaying.
	 *
	 * @return CarCollectionAdapter
	 */
	public ArrayAdapter<Car> createCarCollectionAdapter(Context context) {
		// Copies carCollection as it stands, without the preferences fallback that getCars
		// applies.
		ArrayAdapter<Car> carCollectionAdapter = new CarCollection(context);
		for (Car car : carCollection)
			carCollectionAdapter.add(car);
		carCollectionAdapters.add(carCollectionAdapter);

		return carCollectionAdapter;
	}

	/**
	 * Removes <code>holder</code>, an <code>ArrayAdapter</code> created with
	 * {@link #createCarCollectionAdapter(Context)}, from reference collection.
	 * Any other holder removes nothing. <br>
	 * Until removed, the adapter can not be garbage collected while NastyRaceApplication
	 * remains in memory.
	 *
	 * @param holder
	 *            The adapter previously created with
	 *            {@link #createCarCollectionAdapter(Context)}
	 */
	public void destroyCarCollectionAdapter(Object holder) {
		carCollectionAdapters.remove(holder);
	}

	/**
	 * Persists the id, or removes it for null, so getSelectedCar can restore the choice after a
	 * restart.
	 */
	public void setSelectedCar(Car car) {
		this.selectedCar = car;
		if (car != null)
			getUserSessionPreferences().edit().putInt(USER_SELECTED_CAR_ID, car.getId()).commit();
		else
			getUserSessionPreferences().edit().remove(USER_SELECTED_CAR_ID).commit();
	}

	public Car getSelectedCar() {
		// Looked up only when nothing is cached; a stored -1, or an id matching no car, yields
		// null, and a miss is retried next call.
		if (selectedCar == null) {
			int id = getUserSessionPreferences().getInt(USER_SELECTED_CAR_ID, -1);
			if (id == -1)
				return null;
			for (Car car : getCars()) {
				if (car.getId() == id) {
					selectedCar = car;
					break;
				}
			}
		}
		return selectedCar;
	}

	private Collection<Car> getCars() {
		// With car_count absent, count is 0 and the list stays empty, so the reload repeats on
		// each call.
		if (carCollection.isEmpty()) {
			SharedPreferences carSettings = getCarSettings();
			int count = carSettings.getInt("car_count", 0);
			carCollection = new ArrayList<Car>(count);
			for (int index = 0; index < count; index++) {
				// Missing keys give null for text fields and -1 for id and year.
				Car car = new Car(
						carSettings.getString(CAR_CATEGORY + index, null),
						carSettings.getInt(CAR_ID + index, -1),
						carSettings.getString(CAR_MAKE + index, null),
						carSettings.getString(CAR_MODEL + index, null),
						carSettings.getInt(CAR_YEAR + index, -1));
				carCollection.add(car);
			}
		}

		return carCollection;
	}

	private Car selectedCar;

	public String getSelectedCarId() {
		Car car = getSelectedCar();
		return car == null ? null : Integer.toString(car.getId());
	}

	public boolean driverHasNotAcceptedEULA() {
		return !getUserInfo().hasAcceptedEula();
	}

	public void driverAcceptedEULA() {
		// The background update starts only when setHasAcceptedEula returns true.
		if (getUserInfo().setHasAcceptedEula(true))
			new UserInfo.AsyncUpdateUserInfo(getUserSessionPreferences(), userInfo).start();
	}

	private FullStateRefreshSensing sensing;

	/**
	 * Entries stay here, and keep being refilled or emptied, until destroyCarCollectionAdapter
	 * removes them.
	 */
	private Collection<ArrayAdapter<Car>> carCollectionAdapters = new LinkedList<ArrayAdapter<Car>>();
	private List<Car> carCollection = new LinkedList<Car>();

	/**
	 * Application local image cache and downloader. This is used to cache
	 * images for each <code>Activity</code> when user stays in application for long.
	 */
	private CachingImageDownloader imageDownloader = new CachingImageDownloader();

	public CachingImageDownloader getImageDownloader() {
		return imageDownloader;
	}

	/**
	 * Shows each car's toString() in R.layout.car, inflating a view only when none is offered for
	 * reuse.
	 */
	class CarCollection extends ArrayAdapter<Car> {
		CarCollection(Context context) {
			super(context, R.layout.car);
		}

		@Override
		public boolean hasStableIds() {
			// Stable ids rely on each car id appearing once in the list.
			return true;
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.car,
						parent,
						false);
			((TextView) convertView).setText(getItem(position).toString());
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The dropdown rows reuse the same single-line view.
			return getView(position, convertView, parent);
		}
	}

	/**
	 * Empties memory, every adapter and the stored copy; selectedCar and the stored selected id
	 * stay as they are.
	 */
	public void clearCarCollection() {
		carCollection.clear();
		for (ArrayAdapter<Car> carA : carCollectionAdapters) {
			carA.notifyDataSetChanged();
			carA.clear();
		}
		getCarSettings().edit().clear().commit();
	}

	public DialogFragment getTipToShow(final Context context) {
		// After SHOW_POWER_TIP_THIS_MANY_TIMES shows, no tip is returned.
		if (batteryTipShowTimes >= SHOW_POWER_TIP_THIS_MANY_TIMES)
			return null;

		// The count rises in memory at once and is saved on another thread; e.g. going from 2 to 3
		// this call still returns the dialog and the next returns null.
		++batteryTipShowTimes;
		new java.lang.Thread() {
			public void run() {
				getApplicationSettings().edit().putInt(BATTERY_TIP_SHOW_TIMES,
						batteryTipShowTimes).commit();
			}
		}.start();
		return TipDialogFragment.createTipDialogFragment(
				"Your devices battery consumption will grow when race is activated.");
	}
}
