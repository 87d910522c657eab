/*
 * Collects the registration form's six text fields and sends them as a nested JSON object to the
 * backend through AsyncRegisterAction, keeping their contents across recreation. The field
 * references are looked up in onViewCreated, so getState, actuallyLoadState and doRegister depend
 * on the view having been created. The base class holds back any state it is given until then.
 * Either the register button or an editor action on the location field submits the form.
 */
package fi.fenrotec.nasty_race.startup;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.backend.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Fragment for state logic to be set register to the nastyrace backend.
 *
 */
public class RegisterFragment extends StartupFragment {
	/**
	 * Key that onCreate looks for; it matches the key the base class writes its state under in
	 * onSaveInstanceState.
	 */
	private static final String STATE = "STATE";

	/**
	 * These keys serve both as field names in the request body and as bundle keys when the fields
	 * are saved.
	 */
	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";
	private static final String PASSWORD_CONFIRMATION = "password_confirmation";
	private static final String FIRST_NAME = "first_name";
	private static final String LAST_NAME = "last_name";
	private static final String LOCATION = "location";

	private TextView email;
	private TextView firstName;
	private TextView lastName;
	private TextView password;
	private TextView passwordConfirmation;
	private TextView location;
	private StartupActivity startupActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.startupActivity = (StartupActivity) getActivity();
	}

	/**
	 * Builds a fresh bundle of the six texts; a field whose view has not been looked up yet is
	 * left out rather than stored as empty.
	 */
	Bundle getState() {
		Bundle bundle = new Bundle(6);
		TextViewSaverAndLoader saver = new TextViewSaverAndLoader(bundle);

		saver.save(EMAIL, email);
		saver.save(FIRST_NAME, firstName);
		saver.save(LAST_NAME, lastName);
		saver.save(PASSWORD, password);
		saver.save(PASSWORD_CONFIRMATION, passwordConfirmation);
		saver.save(LOCATION, location);

		return bundle;
	}

	/**
	 * Fills every field from the bundle, clearing a field whose key is absent; the fields must
	 * already be looked up, which the base class ensures by loading only once a view exists.
	 */
	void actuallyLoadState(Bundle state) {
		TextViewSaverAndLoader loader = new TextViewSaverAndLoader(state);

		loader.load(EMAIL, email);
		loader.load(FIRST_NAME, firstName);
		loader.load(LAST_NAME, lastName);
		loader.load(PASSWORD, password);
		loader.load(PASSWORD_CONFIRMATION, passwordConfirmation);
		loader.load(LOCATION, location);
	}

	void doRegister() {
		// The body nests the fields under "driver", e.g.
		// {"driver":{"email":...,"password":...,"first_name":...}}.
		JSONObject rootJobject = new JSONObject();
		JSONObject jobject = new JSONObject();

		try {
			jobject.put(EMAIL, email.getText());
			jobject.put(PASSWORD, password.getText());
			jobject.put(PASSWORD_CONFIRMATION, passwordConfirmation.getText());
			jobject.put(FIRST_NAME, firstName.getText());
			jobject.put(LAST_NAME, lastName.getText());
			jobject.put(LOCATION, location.getText());

			rootJobject.put("driver", jobject);
		} catch (JSONException e) {
			// JSONObject.put only throws for a null name or a non-finite number, neither of which
			// arises with these constant keys and text values.
			throw new RuntimeException(e);
		}

		// A new task is built on every submit because an AsyncTask instance can be executed only
		// once.
		AsyncRegisterAction task = new AsyncRegisterAction(startupActivity);
		task.execute(new RequestParams("https://www.backend.example/api/register/", rootJobject));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The saved bundle goes to setState before super.onCreate; the base class keeps it pending
		// and applies it when the view is created.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE)) {
				setState(savedInstanceState.getBundle(STATE));
			}
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base Fragment implementation returns null, so the register layout is what gets
		// inflated here.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.register, container, false);
		}
		return (rootView);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		email = (TextView) view.findViewById(R.id.email);
		firstName = (TextView) view.findViewById(R.id.first_name);
		lastName = (TextView) view.findViewById(R.id.last_name);
		password = (TextView) view.findViewById(R.id.password);
		passwordConfirmation = (TextView) view.findViewById(R.id.password_confirmation);
		location = (TextView) view.findViewById(R.id.location);

		// Any editor action on the last field submits the form; a hardware Enter submits on its
		// key down only.
		location.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
					doRegister();
				return (true);
			}
		});

		view.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRegister();
			}
		});

		// The base call comes last so any pending state is loaded only after the fields above are
		// assigned; calling it first would hand actuallyLoadState null fields.
		super.onViewCreated(view, savedInstanceState);
	}
}
