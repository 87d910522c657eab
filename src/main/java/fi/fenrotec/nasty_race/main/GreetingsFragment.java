/*
 * Shows the static greeting layout; the fragment has no state or logic beyond inflating it into
 * its container.
 */
package fi.fenrotec.nasty_race.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.fenrotec.nasty_race.R;

public class GreetingsFragment extends Fragment {

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.greeting, container, false);
	}
}
