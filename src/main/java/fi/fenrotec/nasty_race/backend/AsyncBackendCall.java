/*
 * Runs one HTTP request off the UI thread with HttpURLConnection and turns the outcome into a
 * Response for onPostExecute. Only the first RequestParams is read. An IOException is caught and
 * becomes a Response with status -1 and the exception rather than being thrown. Any override of
 * onPostExecute has to call super, or the progress dialog stays open.
 */
package fi.fenrotec.nasty_race.backend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import fi.fenrotec.nasty_race.helper.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request to the backend: a GET when the parameters have no body, else a POST of the
 * body. The Response carries the body text (also for error statuses), the status and any exception.
 */
public class AsyncBackendCall extends AsyncTask<RequestParams, Object, Response> {

	private static final String TAG = AsyncBackendCall.class.getSimpleName();

	/**
	 * Protected so that subclasses can reach the activity in their own onPostExecute.
	 */
	protected Activity activity;
	/**
	 * May be null, in which case onPostExecute dismisses nothing.
	 */
	private ProgressDialog progressDialog;

	public AsyncBackendCall(Activity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	protected Response doInBackground(RequestParams... params) {
		HttpURLConnection connection = null;
		try {
			// Only params[0] is used, so any further RequestParams passed to execute are ignored.
			connection = (HttpURLConnection) new URL(params[0].url).openConnection();
			// With no postData the method stays at HttpURLConnection's default, GET, and nothing
			// is written.
			if (params[0].postData != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				if (params[0].postData.getContentType() != null)
					connection.setRequestProperty("Content-Type", params[0].postData.getContentType().getValue());
				// The body has to be written before getResponseCode, because that call completes
				// the request and reads the reply.
				OutputStream out = connection.getOutputStream();
				params[0].postData.writeTo(out);
				out.close();
			}
			// getResponseCode sends the request if it has not been sent yet, then blocks until the
			// status line arrives.
			int status = connection.getResponseCode();
			// Statuses of 400 and above are read from the error stream so the backend's error text
			// still reaches the caller. getErrorStream may return null, which readText turns into
			// a null body.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			return new Response(readText(in), status, null);
		} catch (IOException e) {
			Log.d(TAG, "Request to " + params[0].url + " failed", e);
			// Uses -1 so a transport failure cannot be mistaken for any HTTP status.
			return new Response(null, -1, e);
		} finally {
			// Runs on both the success and the failure path, so the connection is released either
			// way.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Collects every byte until read returns -1, closes the stream and only then decodes. A null
	 * stream gives null text.
	 */
	private static String readText(InputStream in) throws IOException {
		if (in == null)
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, read);
		in.close();
		// Decoding once at the end keeps a multi-byte UTF-8 character intact even when it is split
		// across two 4096-byte reads.
		return bytes.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(Response result) {
		// Runs on the UI thread, where dismissing a dialog is allowed.
		if (progressDialog != null)
			Utilities.safelyDismissDialog(progressDialog);
	}
}
