/*
 * Uploads the database file of a DatabaseHelper to the backend as a multipart form POST on the
 * AsyncTask background thread, using Spring's RestTemplate. The activity and auth token come from
 * the first DatabaseUploadParams. The form carries auth_token and data_file fields. The status
 * code, the response's string form and any caught exception are wrapped into one Response. The
 * helper is closed in the finally block, so it is released whether the POST succeeds or throws.
 */
package fi.fenrotec.nasty_race.backend;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import fi.fenrotec.nasty_race.db.DatabaseHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class AsyncDatabaseUploader extends AsyncTask<DatabaseUploadParams, Object, Response> {

	private static final String TAG = AsyncDatabaseUploader.class.getSimpleName();

	@Override
	protected Response doInBackground(DatabaseUploadParams... params) {
		Exception error = null;
		// -1 stays as the code when the request throws before a status is read; error is then set,
		// so Response.succeeded() still reports failure.
		int responseCode = -1;
		String message = null;
		// Only params[0] is read; any further params are not used.
		Activity activity = params[0].getActivity();
		String token = params[0].getAuthToken();
		final DatabaseHelper dbh = new DatabaseHelper(activity); 
		File f = dbh.getDatabaseFile();
		Log.d("NastyRace", "Got file "+f.getAbsolutePath());
		RestTemplate template = new RestTemplate(true);
		String uri = "https://www.speedtrack.example/api/my/races/create";
		Log.d(TAG, "Executing a database file upload on: " + uri);
		Resource db = new FileSystemResource(f);
		MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
		JSONObject authToken = new JSONObject();
		try {
			authToken.put("authentication_token", token);
			map.add("auth_token", token);
			map.add("data_file", db);
			HttpHeaders headers = new HttpHeaders();
			// With multipart/form-data, each map entry is written as its own form part, and the
			// FileSystemResource supplies the file's bytes as the data_file part.
			headers.setContentType(new MediaType("multipart","form-data"));
			HttpEntity<?> request = new HttpEntity<Object>(map, headers);
			Log.d("NastyRace", "Posting DB");
			// A null response type asks for no body conversion, so message below holds the
			// ResponseEntity's string form rather than a parsed reply.
			ResponseEntity<?> httpResponse = template.exchange(uri, HttpMethod.POST, request, null);
			Log.d("NastyRace", "Response:");
			Log.d("NastyRace", httpResponse.toString());
			responseCode = httpResponse.getStatusCode().value();
			message = httpResponse.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			error = e;
		} catch (final Exception e){
			e.printStackTrace();
			error = e;
		} finally {
			// Runs after either catch as well, so the helper is closed even when the upload fails.
			dbh.close();
		}
		Response response = new Response(message, responseCode, error);
		Log.d(TAG, "Got response for the database upload on: " + uri + "\n" + response.toString());
		return response;
	}
}
