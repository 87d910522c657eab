/*
 * Copies TextView texts into and out of the single bundle given at construction, keyed by the
 * caller's names.
 */
package fi.fenrotec.nasty_race.startup;

import android.os.Bundle;
import android.widget.TextView;

/**
 * 
 * Helper class for saving and loading a TextView state.
 *
 */
class TextViewSaverAndLoader {
	private Bundle bundle;

	TextViewSaverAndLoader(Bundle state) {
		if (state == null) {
			throw new NullPointerException("Tried to initialize TextViewSaverAndLoader with a null Bundle!");
		}

		bundle = state;
	}

	public void save(String key, TextView view) {
		// A null view is skipped, leaving its key absent from the bundle.
		if (view != null) {
			bundle.putCharSequence(key, view.getText());
		}
	}

	public void load(String key, TextView view) {
		// An absent key clears the view rather than keeping its old text.
		if (bundle.containsKey(key)) {
			view.setText(bundle.getCharSequence(key));
		} else {
			view.setText("");
		}
	}
}
