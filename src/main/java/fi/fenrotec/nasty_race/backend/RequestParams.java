/*
 * Describes one backend request as a URL plus an optional HttpEntity body. The URL-only
 * constructor leaves postData null. The JSON constructors send the object's text as UTF-8 bytes.
 * The file constructor wraps the file in a one-part multipart entity. Fields are package-private
 * and read directly by classes in the same package.
 */
package fi.fenrotec.nasty_race.backend;

import fi.fenrotec.nasty_race.model.UserInfo;
import fi.fenrotec.support.multipart.FilePart;
import fi.fenrotec.support.multipart.MultipartEntity;
import fi.fenrotec.support.multipart.Part;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {

	String url;
	HttpEntity postData;

	/**
	 * No body is set; postData stays null.
	 */
	public RequestParams(final String url) {
		this.url = url;
	}

	public RequestParams(final String url, final JSONObject jsObj) {
		this.url = url;
		try {
			postData = new ByteArrayEntity(jsObj.toString().getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An encoding failure is rethrown unchecked, so no request is created without its
			// body.
			throw new RuntimeException(e);
		}
	}

	public RequestParams(final String url, final UserInfo credentials) {
		this(url, credentialsToAuthJSON(credentials));
	}

	public RequestParams(final String url, final File postFile, final UserInfo credentials) {
		this.url = url;
		Part[] parts = new Part[1];
		try {
			// The part is named after the file's own name; a missing file is rethrown as a
			// RuntimeException.
			parts[0] = new FilePart(postFile.getName(), postFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		postData = new MultipartEntity(parts);
	}

	/**
	 * Produces {"auth_token": token} from the given credentials.
	 */
	private static JSONObject credentialsToAuthJSON(final UserInfo credentials) {
		JSONObject jsObj = new JSONObject();
		try {
			jsObj.put("auth_token", credentials.getAuthToken());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return jsObj;
	}

}
