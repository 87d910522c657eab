/*
 * Builds the settings screen: email and password login and logout, a Facebook login button, a km/h
 * or mph toggle, and a spinner that picks the application's selected car. onCreateView starts a
 * garage refresh, inflates the layout, binds views and listeners in mappingItemToUI, then sets the
 * login-dependent layout and the unit button images. Email login, logout and Facebook auth success
 * all run setUIByLoginState and then updateCarCollection, so the garage list follows the login
 * state. The Facebook auth listener is added in onStart and removed in onStop, and its callbacks
 * are posted through mHandler.
 */
package fi.fenrotec.nasty_race.main;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.fenrotec.nasty_race.NastyRaceApplication;
import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.backend.AsyncLoggedInBackendGetCall;
import fi.fenrotec.nasty_race.backend.AsyncLoginAction;
import fi.fenrotec.nasty_race.backend.Response;
import fi.fenrotec.nasty_race.facebook.FBUtility;
import fi.fenrotec.nasty_race.facebook.LoginButton;
import fi.fenrotec.nasty_race.facebook.SessionEvents;
import fi.fenrotec.nasty_race.helper.NotificationDialogBuilder;
import fi.fenrotec.nasty_race.helper.UserSettings;
import fi.fenrotec.nasty_race.helper.Utilities;
import fi.fenrotec.nasty_race.model.Car;
import fi.fenrotec.nasty_race.model.UserInfo;

public class SettingsFragment extends Fragment {

	protected static final String TAG = SettingsFragment.class.getSimpleName();
	/**
	 * Assigned at the start of onCreateView; every other method reads it, so none may run before
	 * the view is created.
	 */
	private NastyRaceApplication application;

	private EditText txtEmail;
	private EditText txtPassword;
	private TextView lblLoginAs;
	private TextView lblLoginAsEmail;
	private ImageButton btnLogin;
	private ImageButton btnLogout;
	private ImageButton btnMPH;
	private ImageButton btnKMPH;
	private LoginButton btnLoginWithFB;
	private LinearLayout btnGroup;
	private Spinner carSpinner;
	private RelativeLayout loginFrame;
	private UserSettings userSettings;
	/**
	 * Built in the field initializer, so it posts to the looper of the thread that constructs the
	 * fragment.
	 */
	private Handler mHandler = new Handler();
	/**
	 * A new instance is made in each onStart; onStop removes that same reference.
	 */
	private FbAPIsAuthListener mAuthListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		application = Utilities.getApplication(this);
		// Runs before inflation. When logged out it only clears the collection; when logged in,
		// the fetched result later touches carSpinner, which mappingItemToUI assigns below.
		updateCarCollection();
		
		View view = inflater.inflate(R.layout.settings, container, false);

		mappingItemToUI(view);
		userSettings = new UserSettings(getActivity());
		// Must follow mappingItemToUI, because it uses the buttons, labels and layouts bound
		// there.
		setUIByLoginState();
		// true means km/h, so the stored unit choice decides which unit button looks active.
		setUnitButtonUI(userSettings.usesSIUnits());

		return view;
	}
	
	/**
	 * Logged in: fetches "my/vehicles/" and passes the response message to the application's car
	 * collection, then redraws the spinner and shows a toast, or shows a garage error dialog on
	 * failure. Logged out: clears the collection at once.
	 */
	private void updateCarCollection() {
		if (application.driverHasLoggedIn()) {
			
			new AsyncLoggedInBackendGetCall(getActivity(), "my/vehicles/", null) {

				@Override
				protected void onPostExecute(Response result) {
					if (result.succeeded()) {
						application.updateCarCollection(result.getMessage());
						carSpinner.invalidate();
						Toast.makeText(activity, "Garage update", Toast.LENGTH_SHORT).show();
					} else {
						// TODO: löysää tätä nyt ilman, että tulee virheilmotuksia...
						new NotificationDialogBuilder(activity).createDynamicErrorNotification(
								R.string.garage_error_title, result);
					}
				}
				
			}.execute();

		} else {
			application.clearCarCollection();
		}
	}


	/**
	 * Binds every view field and listener. All later UI methods need it to have run first.
	 */
	private void mappingItemToUI(View view) {

		txtEmail = (EditText) view.findViewById(R.id.tfieldEmail);
		txtPassword = (EditText) view.findViewById(R.id.txtPassword);

		lblLoginAs = (TextView) view.findViewById(R.id.txtLoginAs);
		lblLoginAsEmail = (TextView) view.findViewById(R.id.txtLoginEmail);

		btnLogin = (ImageButton) view.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();

			}
		});

		btnLogout = (ImageButton) view.findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogout();
			}
		});

		btnMPH = (ImageButton) view.findViewById(R.id.btnMPH);
		btnMPH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The image changes first. The setting toggles only if it is currently SI, so
				// tapping the already-active mph button does not flip it back: stored km/h, first
				// tap switches to mph, second tap does nothing.
				setUnitButtonUI(false);
				if (userSettings.usesSIUnits())
					userSettings.toggleUnits();
			}
		});

		btnKMPH = (ImageButton) view.findViewById(R.id.btnKMPH);
		btnKMPH.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guard in the other direction: it toggles only when the current setting is
				// not SI.
				setUnitButtonUI(true);
				if (!userSettings.usesSIUnits())
					userSettings.toggleUnits();
			}
		});

		btnGroup = (LinearLayout) view.findViewById(R.id.btnGroup);
		loginFrame = (RelativeLayout) view.findViewById(R.id.loginFrame);	
		carSpinner = (Spinner) view.findViewById(R.id.carSpinner);
		
		// The adapter comes from the application and is handed back in onDestroyView; these two
		// calls form a pair.
		ArrayAdapter<Car> adapter = Utilities.getApplication(this).createCarCollectionAdapter(getActivity());
		carSpinner.setAdapter(adapter);
		// Shows the car that the application already holds as selected.
		carSpinner.setSelection(adapter.getPosition(application.getSelectedCar()));
		// The choice lives in the application, not in this fragment: a pick stores that Car, and
		// an empty selection stores null.
		carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Car car = (Car) parent.getAdapter().getItem(position);
				application.setSelectedCar(car);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				application.setSelectedCar(null);	
			}
			
		});
		
		btnLoginWithFB = (LoginButton) view.findViewById(R.id.btnRegisterWithFacebook);
		btnLoginWithFB.setImageResource(R.drawable.fb_login);
		// Shares the Facebook instance, permissions and this fragment's handler with the login
		// button.
		btnLoginWithFB.init(getActivity(), mHandler, FBUtility.mFacebook, FBUtility.permissions);
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	
		// Hands back the adapter created in mappingItemToUI; carSpinner still refers to it after
		// super.onDestroyView.
		Utilities.getApplication(this).destroyCarCollectionAdapter(carSpinner.getAdapter());
	}

	/**
	 * Switches between a logged-in layout (email label shown, logout enabled) and a logged-out
	 * layout (input fields shown, login enabled). btnGroup is then re-anchored centred below
	 * whichever view is now last.
	 */
	private void setUIByLoginState() {

		if (application.driverHasLoggedIn()) {
			btnLogin.setImageResource(R.drawable.ss_login_button_active);
			btnLogout.setImageResource(R.drawable.ss_logout_button_passive);
			btnLogin.setEnabled(false);
			btnLogout.setEnabled(true);

			txtEmail.setVisibility(View.GONE);
			txtPassword.setVisibility(View.GONE);
			lblLoginAs.setVisibility(View.VISIBLE);
			lblLoginAsEmail.setVisibility(View.VISIBLE);

			// Assumes user info is present whenever the driver is logged in.
			UserInfo userInfo = application.getUserInfo();
			lblLoginAsEmail.setText(userInfo.getEmail());

			// btnGroup is removed before it is re-added, since addView rejects a child that still
			// has a parent. The new LayoutParams replace the old BELOW anchor.
			loginFrame.removeView(btnGroup);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.BELOW, lblLoginAsEmail.getId());
			// setMargins takes pixels, so the 10 px gap is not scaled by screen density.
			lp.setMargins(0, 10, 0, 0);
			loginFrame.addView(btnGroup, lp);

		} else {
			btnLogin.setImageResource(R.drawable.ss_login_button_passive);
			btnLogout.setImageResource(R.drawable.ss_logout_button_active);
			btnLogin.setEnabled(true);
			btnLogout.setEnabled(false);

			txtEmail.setVisibility(View.VISIBLE);
			txtPassword.setVisibility(View.VISIBLE);
			lblLoginAs.setVisibility(View.GONE);
			lblLoginAsEmail.setVisibility(View.GONE);

			loginFrame.removeView(btnGroup);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.BELOW, txtPassword.getId());
			lp.setMargins(0, 10, 0, 0);
			loginFrame.addView(btnGroup, lp);
		}
	}

	private void doLogin() {

		// The raw Editable contents go to the login action. Only on success does the UI switch and
		// the garage get fetched; failure handling is left to the superclass callback.
		new AsyncLoginAction(getActivity(), txtEmail.getText(), txtPassword.getText()) {

			@Override
			protected void onPostExecute(Response result) {
				super.onPostExecute(result);
				if (result.succeeded()) {
					setUIByLoginState();
					updateCarCollection();
				}
			}
			
		}.execute();
		
	}

	private void doLogout() {

		// Does nothing when no one is logged in. Otherwise updateCarCollection takes its
		// logged-out branch and clears the garage at once.
		if (application.driverHasLoggedIn()) {
			application.logoutDriver();
			setUIByLoginState();
			updateCarCollection();
			carSpinner.invalidate();
		}

	}

	private void setUnitButtonUI(boolean isInKMPH) {
		if (isInKMPH) {
			btnKMPH.setImageResource(R.drawable.ss_kmph_button_active);
			btnMPH.setImageResource(R.drawable.ss_mph_button_passive);
		} else {
			btnKMPH.setImageResource(R.drawable.ss_kmph_button_passive);
			btnMPH.setImageResource(R.drawable.ss_mph_button_active);
		}
	}

	// FB login listener
	@Override
	public void onStart() {

		super.onStart();	
		// Registered on start and removed on stop, so the fragment only reacts to auth events
		// while started.
		mAuthListener = new FbAPIsAuthListener();
		SessionEvents.addAuthListener(getActivity(), mAuthListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		SessionEvents.removeAuthListener(getActivity(), mAuthListener);
	}

	public class FbAPIsAuthListener implements SessionEvents.AuthListener {

		public void onAuthSucceed() {
			// Posted to mHandler so the UI work runs on the handler's thread. userSettings is
			// rebuilt and then the same refresh as an email login runs.
			mHandler.post(new Runnable() {
				public void run() {
					userSettings = new UserSettings(getActivity());
					setUIByLoginState();
					updateCarCollection();
					carSpinner.invalidate();
				}

			});
		}

		public void onAuthFail(String error) {
			// Copied into a final local so the anonymous Runnable can capture it.
			final String mError = error;
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getActivity(), mError, Toast.LENGTH_LONG).show();
				}

			});
		}

	}

}
