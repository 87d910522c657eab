/*
 * Gives startup fragments a deferred state load: setState stores a bundle and applies it right
 * away if the view exists, otherwise at the next onViewCreated. Subclasses provide getState and
 * actuallyLoadState. A bundle is cleared once loaded, so it is applied only once.
 */
package fi.fenrotec.nasty_race.startup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * 
 * Abstract class for Fragment use in the StartupActivity, actuallyLoadState and getState have to be implemented
 * for saving and loading any state.
 *
 */
public abstract class StartupFragment extends Fragment {
	
	private static final String STATE = "STATE";

	/**
	 * Pending state to load into the view; an empty bundle means there is nothing to apply.
	 */
	private Bundle lastSetState = new Bundle();

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		actuallySetTheViewState();
	}

	abstract void actuallyLoadState(Bundle state);

	abstract Bundle getState();

	private void actuallySetTheViewState() {
		synchronized (lastSetState) {
			// An empty bundle is skipped, so a null given to setState, which becomes empty, leaves
			// the view as it is.
			if (!lastSetState.isEmpty()) {
				actuallyLoadState(lastSetState);
				lastSetState.clear();
			}
		}
	}

	void setState(Bundle state) {
		if (state == null) {
			state = new Bundle();
		}

		synchronized (lastSetState) {
			lastSetState = state;

			if (this.getView() != null) {
				actuallySetTheViewState();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBundle(STATE, getState());
		super.onSaveInstanceState(outState);
	}
}
