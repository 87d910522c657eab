/*
 * Base for cancelable error dialogs titled with the general error string, whose body a subclass
 * builds from the Response.
 */
package fi.fenrotec.nasty_race.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.backend.Response;

public abstract class BaseErrorResponseDialog extends Dialog {

	private Response response;

	public BaseErrorResponseDialog(Context context, Response response) {
		super(context);
		this.response = response;
		this.setTitle(context.getResources().getString(R.string.general_error_title));
		// getContentView runs inside this constructor, before subclass fields are assigned, so it
		// may use getResponse() but not subclass state.
		this.setContentView(getContentView());
		this.setCancelable(true);
		
	}

	
	
	protected Response getResponse() {
		return response;
	}



	public abstract View getContentView();

}
