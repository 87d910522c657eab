/*
 * Builds cancelable AlertDialogs, either from fixed string resources or from an error Response
 * whose message is parsed as JSON into readable text.
 */
package fi.fenrotec.nasty_race.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import fi.fenrotec.nasty_race.backend.Response;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for handling notification dialogs.
 */
public class NotificationDialogBuilder {
	private final Context context;

	public NotificationDialogBuilder(Context context) {
		this.context = context;
	}
	
	public Dialog createNotification(int title, int message){
		return new AlertDialog.Builder(context)
								.setCancelable(true)
								.setTitle(title)
								.setMessage(message)
								.create();
	}
	
	public Dialog createDynamicErrorNotification(int title, Response response){
		String errorMessage = null;
		if (response != null && response.getMessage() != null){
			// It might be a friendly error message in json format:
			JSONObject jobject = null;
			try {
				// If the message is not JSON, jobject stays null and both parsing attempts below
				// fail with caught exceptions, ending in the fixed parse-failure text.
				jobject= new JSONObject(response.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try{
				// Maybe in rails style json?
				StringBuilder sb = new StringBuilder();
				// Each key must map to an array of strings: {"name":["is taken"]} yields "name:"
				// and then a tab-indented "is taken". Any non-array value aborts this attempt and
				// leaves errorMessage null, while an empty object {} yields an empty message.
				Iterator<String> it = jobject.keys();
				while (it.hasNext()){
					String attrName = it.next();
					sb.append(attrName).append(':').append('\n');
					JSONArray errors= jobject.getJSONArray(attrName);
					for (int i = 0; i < errors.length(); ++i){
						sb.append('\t').append(errors.getString(i)).append('\n');
					}
				}
				errorMessage = sb.toString().trim();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if (errorMessage == null){
				try {
					// Fallback for a plain object such as {"error":"Bad token"}, which gives "Bad
					// token".
					errorMessage = jobject.getString("error");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}else{
			errorMessage = "There was an error, but the response was empty";
		}
		
		if (errorMessage == null)
			errorMessage = "Failed to parse error message";
		
		return new AlertDialog.Builder(context)
								.setCancelable(true)
								.setTitle(title)
								.setMessage(errorMessage)
								.create();
		
	}
}
