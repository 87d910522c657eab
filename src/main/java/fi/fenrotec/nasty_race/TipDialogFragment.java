package fi.fenrotec.nasty_race;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

/**
 * Shows a single tip in an alert dialog titled "Tip" with one OK button that only dismisses it.
 */
public class TipDialogFragment extends DialogFragment {

	private static final String MESSAGE = "message";


	private static class TipDialog extends AlertDialog {
		protected TipDialog(Context context) {
			super(context, R.style.TipDialog);
		}
	}

	/**
	 * Creates a new TipDialogFragment instance. This method can be used for providing a message argument that will be used as a message for the instance.
	 *
	 * @param message Tip message to be displayed
	 * @return new fragment instance
	 */
	public static TipDialogFragment createTipDialogFragment(final String message) {
		// The message travels in the arguments bundle rather than a field, so it is still there
		// when the fragment is recreated.
		final TipDialogFragment dialog = new TipDialogFragment();
		Bundle args = new Bundle(1);
		args.putString(MESSAGE, message);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		String message = null;
		Bundle args = getArguments();
		// With no arguments, for example after a plain constructor call, the dialog is built with
		// a null message.
		if (args != null)
			message = args.getString(MESSAGE);
		// The theme is applied through a wrapper context so the builder's dialog picks up the
		// TipDialog style.
		return new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.TipDialog))
				.setTitle("Tip")
				.setMessage(message)
				.setPositiveButton("OK", null)
				.create();
	}
}
