/*
 * Login screen of the startup flow. onViewCreated binds the email and password fields, the login
 * button and the Facebook LoginButton. doLogin sends the typed credentials through
 * AsyncLoginAction. If the application then reports a logged-in driver, doLogin opens MainActivity
 * and finishes the startup activity. getState and actuallyLoadState copy the two field texts into
 * and out of a Bundle. onCreate passes a saved STATE bundle to setState before calling
 * super.onCreate.
 */
package fi.fenrotec.nasty_race.startup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.backend.AsyncLoginAction;
import fi.fenrotec.nasty_race.backend.Response;
import fi.fenrotec.nasty_race.facebook.FBUtility;
import fi.fenrotec.nasty_race.facebook.LoginButton;
import fi.fenrotec.nasty_race.helper.Utilities;
import fi.fenrotec.nasty_race.main.MainActivity;

/**
 * 
 * Fragment for logging in to the nastyrace backend with email and password, or with Facebook.
 *
 */
public class LoginFragment extends StartupFragment {
	/**
	 * Key of the nested bundle in savedInstanceState. onCreate only reads it when present.
	 */
	private static final String STATE = "STATE";

	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";

	private TextView email;
	private TextView password;
	/**
	 * Created when the fragment is constructed and handed to the Facebook LoginButton.
	 */
	private Handler handler = new Handler();

	/**
	 * Reads the TextViews bound in onViewCreated. The capacity of 2 matches the two entries
	 * stored.
	 */
	Bundle getState() {
		Bundle bundle = new Bundle(2);
		TextViewSaverAndLoader saver = new TextViewSaverAndLoader(bundle);

		saver.save(EMAIL, email);
		saver.save(PASSWORD, password);

		return bundle;
	}

	/**
	 * Writes saved texts back into the same two fields, under the same keys getState uses.
	 */
	void actuallyLoadState(Bundle state) {
		TextViewSaverAndLoader loader = new TextViewSaverAndLoader(state);

		loader.load(EMAIL, email);
		loader.load(PASSWORD, password);
	}

	void doLogin() {
		// The field texts are taken when the button is tapped, not when the request completes.
		new AsyncLoginAction(getActivity(), email.getText(), password.getText()) {
			@Override
			protected void onPostExecute(Response result) {
				// super runs first. The login check comes after it.
				super.onPostExecute(result);
				// On a failed login nothing happens here, so the form keeps its text. AccountTest
				// relies on this when it checks the password field after a wrong password.
				if (Utilities.getApplication(activity).driverHasLoggedIn()) {
					startActivity(new Intent(activity, MainActivity.class));
					// Finishing the startup activity takes it off the back stack, so Back from
					// MainActivity does not return to the login form.
					activity.finish();
				}
			}
		}.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// savedInstanceState is null on a first creation, and then no state is applied.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE)) {
				setState(savedInstanceState.getBundle(STATE));
			}
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The fields are bound only here, after inflation, so getState and actuallyLoadState need
		// this to have run first.
		email = (TextView) view.findViewById(R.id.email);
		password = (TextView) view.findViewById(R.id.password);

		view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});

		LoginButton fbLogin = (LoginButton) view.findViewById(R.id.fb_login);
		fbLogin.setImageResource(R.drawable.fb_login);
		// Shares FBUtility's static Facebook instance and permission list with the rest of the
		// app.
		fbLogin.init(getActivity(), handler, FBUtility.mFacebook, FBUtility.permissions);

		super.onViewCreated(view, savedInstanceState);
	}
}
