/*
 * Decides on creation whether to go straight to the main screen or to offer login and
 * registration, and in the latter case swaps the two startup fragments in one container. Which one
 * is shown is kept as an ordinal in a small state bundle that is saved and restored with the
 * activity, along with each fragment's form state. It also creates the shared Facebook objects and
 * restores the stored session. While started it runs an analytics session and registers an auth
 * listener that moves to the main screen when a Facebook login succeeds.
 */
package fi.fenrotec.nasty_race.startup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;

import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.facebook.FBUtility;
import fi.fenrotec.nasty_race.facebook.SessionEvents;
import fi.fenrotec.nasty_race.facebook.SessionStore;
import fi.fenrotec.nasty_race.helper.Utilities;
import fi.fenrotec.nasty_race.main.MainActivity;

/**
 * 
 * FragmentActivity that controls the logic when changing the state of login and register fragments. Also manages the
 * Facebook session and Facebook authentication events.
 *
 */
public class StartupActivity extends FragmentActivity {

	private static final String TAG = "StartupActivity";

	/**
	 * Keys for the activity's saved bundle: the mode bundle and each fragment's form state.
	 */
	private static final String STATE = "STATE";
	private static final String LOGIN_STATE = "LOGIN_STATE";
	private static final String REGISTERING_STATE = "REGISTERING_STATE";

	/**
	 * Key of the shown CONTENT ordinal inside state.
	 */
	private static final String MODE = "content";
	private Bundle state = new Bundle(1);

	private StartupFragment loginFragment;
	private StartupFragment registeringFragment;
	private FbAPIsAuthListener mAuthListener;

	private static enum CONTENT {
		LOGIN_FRAGMENT, REGISTERING_FRAGMENT;

		/**
		 * Cycles in declaration order and wraps after the last value, so LOGIN_FRAGMENT gives
		 * REGISTERING_FRAGMENT and REGISTERING_FRAGMENT gives LOGIN_FRAGMENT.
		 */
		public CONTENT next() {
			CONTENT[] values = CONTENT.values();
			int nextOrdinal = this.ordinal() + 1;

			if (nextOrdinal >= values.length) {
				nextOrdinal = 0;
			}

			return values[nextOrdinal];
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup);
		// The shared static Facebook objects are created anew on each creation, and the stored
		// session is restored into the new instance.
		FBUtility.mFacebook = new Facebook(getString(R.string.facebook_app_id));
		FBUtility.mAsyncRunner = new AsyncFacebookRunner(FBUtility.mFacebook);
		SessionStore.restore(FBUtility.mFacebook, this.getApplicationContext());

		if (Utilities.getApplication(this).driverHasLoggedIn()) {
			toMainActivity();
		} else {
			// After a restore the fragment manager holds the shown fragment again; reuse it.
			loginFragment = (StartupFragment) getSupportFragmentManager().findFragmentByTag(CONTENT.LOGIN_FRAGMENT.name());
			registeringFragment = (StartupFragment) getSupportFragmentManager().findFragmentByTag(CONTENT.REGISTERING_FRAGMENT.name());
			if (loginFragment == null) {
				loginFragment = new LoginFragment();
			} else {
				Log.d(TAG, "Using old login fragment");
			}

			if (registeringFragment == null) {
				registeringFragment = new RegisterFragment();
			} else {
				Log.d(TAG, "Using old registering fragment");
			}

			// Each button shows its fragment; the fragment objects must exist before this, which
			// the lookups above guarantee.
			linkContentFragmentToButtonThatDisplaysIt(loginFragment, R.id.swap_to_login);
			linkContentFragmentToButtonThatDisplaysIt(registeringFragment, R.id.swap_to_registering);

			if (savedInstanceState != null) {
				state = savedInstanceState.getBundle(STATE);
				// A missing bundle is tolerated, since setState replaces null with an empty bundle
				// and then loads nothing.
				registeringFragment.setState(savedInstanceState.getBundle(REGISTERING_STATE));
				loginFragment.setState(savedInstanceState.getBundle(LOGIN_STATE));
			}

			if (!Utilities.getApplication(this).driverHasLoggedIn()) {
				// On a restore no transaction is made, because the fragment manager already shows
				// the earlier fragment and state again records which one.
				if (savedInstanceState != null) {
					state = savedInstanceState.getBundle(STATE);
				} else {
					setContentFragment(CONTENT.LOGIN_FRAGMENT);
				}
			} else {
				toMainActivity();
			}
		}
	}

	private void linkContentFragmentToButtonThatDisplaysIt(final Fragment fragment, int onClickViewsId) {
		View view;

		view = findViewById(onClickViewsId);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the button of the visible fragment does nothing; otherwise, with two
				// modes, one toggle always lands on the clicked fragment.
				if (!fragment.isVisible()) {
					toggleDisplayedFragments();
				}
			}
		});
	}

	private void toMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both fragments' state is saved even if only one is shown; a fragment that never had a
		// view saves no field texts.
		outState.putBundle(LOGIN_STATE, loginFragment.getState());
		outState.putBundle(REGISTERING_STATE, registeringFragment.getState());
		outState.putBundle(STATE, state);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this, getString(R.string.flurry_app_id));

		mAuthListener = new FbAPIsAuthListener();
		SessionEvents.addAuthListener(this, mAuthListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		SessionEvents.removeAuthListener(this, mAuthListener);
	}

	public void setContentFragment(CONTENT mode) {
		// The mode is recorded before the transaction so getCurrentMode and
		// toggleDisplayedFragments agree with what is being shown.
		state.putInt(MODE, mode.ordinal());

		Fragment fragmentToSwapTo;

		switch (mode) {
		case LOGIN_FRAGMENT:
			fragmentToSwapTo = loginFragment;
			break;
		case REGISTERING_FRAGMENT:
			fragmentToSwapTo = registeringFragment;
			break;
		default:
			throw new RuntimeException("Unknown content state, this should be impossible!");
		}

		// The fragment is tagged with the mode's name, which is how onCreate finds it again after
		// recreation.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragmentToSwapTo, mode.name()).commit();
	}

	public CONTENT getCurrentMode() {
		// With nothing stored the ordinal defaults to 0, i.e. LOGIN_FRAGMENT.
		return CONTENT.values()[state.getInt(MODE, 0)];
	}

	public void toggleDisplayedFragments() {
		CONTENT current = getCurrentMode();
		CONTENT next = current.next();

		setContentFragment(next);
	}

	/*
	 * Callback for when a facebook authentication attempt finishes. We go to
	 * the main activity on success, or display an error message on failure.
	 */
	public class FbAPIsAuthListener implements SessionEvents.AuthListener {
		/**
		 * Created when onStart builds the listener, so it posts to the UI thread; onAuthFail uses
		 * it to show the toast there.
		 */
		private Handler handler = new Handler();

		@Override
		public void onAuthSucceed() {
			toMainActivity();
		}

		@Override
		public void onAuthFail(final String error) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(StartupActivity.this, error, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
