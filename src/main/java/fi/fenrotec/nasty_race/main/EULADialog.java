/*
 * A fullscreen, untitled end-user-agreement dialog built from the eula layout. The accept button
 * is enabled only while the checkbox is ticked; accept dismisses the dialog and decline cancels
 * it, so code that opened it can tell the two apart through its cancel and dismiss listeners.
 */
package fi.fenrotec.nasty_race.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import fi.fenrotec.nasty_race.R;

public class EULADialog extends Dialog {
	
	public EULADialog(final Context context) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
    }
	
	@Override
    protected void onCreate (Bundle savedInstanceState) {
           // The content view must be set before initMembers, whose findViewById lookups need the
           // inflated layout.
           setContentView(R.layout.eula);
           initMembers();
           super.onCreate(savedInstanceState);
    }
	
	private void initMembers() {
		final CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox);
		final View accept = findViewById(R.id.accept);
		final View decline = findViewById(R.id.decline);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
					final boolean isChecked) {
				accept.setEnabled(isChecked);
			}
		});
		// Syncs the button with the checkbox's starting state, since the listener fires only on
		// later changes.
		accept.setEnabled(checkBox.isChecked());
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}
}
