/*
 * Fragment-managed version of the agreement dialog: a fullscreen dialog showing the eula layout,
 * whose accept button works only while the checkbox is ticked. Accepting reports to the hosting
 * MainActivity and then dismisses; declining cancels the dialog without reporting.
 */
package fi.fenrotec.nasty_race.main;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import fi.fenrotec.nasty_race.R;

public class EULADialogFragment extends DialogFragment {
	
	private static final String TAG = EULADialogFragment.class.getSimpleName();
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		return new Dialog(getActivity(),
				android.R.style.Theme_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The base DialogFragment may supply no content view, in which case the eula layout is
		// inflated here.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v == null) {
			v = inflater.inflate(R.layout.eula, container, false);
		}
		final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
		final View accept = v.findViewById(R.id.accept);
		final View decline = v.findViewById(R.id.decline);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {
				accept.setEnabled(isChecked);
			}
		});
		// Matches the button to the checkbox's initial state; the listener above handles only
		// later changes.
		accept.setEnabled(checkBox.isChecked());
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acceptance is recorded before dismissing, while the fragment is still attached
				// to its activity.
				acceptEULA();
				dismiss();
			}
		});
		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().cancel();
			}
		});
		return v;
	}

	protected void acceptEULA() {
		// The hosting activity must be a MainActivity or this cast throws; when the fragment is
		// detached it is null, so acceptance is only logged.
		final MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.acceptEULA();
		} else {
			Log.w(TAG, "Ignoring accept eula request because this fragment was not attached to any activity!");
		}
	}
}
