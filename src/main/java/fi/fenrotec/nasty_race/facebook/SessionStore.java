/*
 * Saves a Facebook session's access token and expiry time to a private SharedPreferences file and
 * loads them back. save and restore use the same file and keys. clear empties that whole file.
 * AccountTest checks the token under these same file and key names.
 */
package fi.fenrotec.nasty_race.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session's access token and expiry in SharedPreferences.
 */
public class SessionStore {
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";

	public static void save(Facebook session, Context context) {
		// commit writes synchronously and returns whether the write succeeded. That return value
		// is not used here.
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit()
				.putString(TOKEN, session.getAccessToken())
				.putLong(EXPIRES, session.getAccessExpires()).commit();
	}

	public static void restore(Facebook session, Context context) {
		SharedPreferences saved = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// If nothing was saved, the session gets a null token and an expiry of 0.
		session.setAccessToken(saved.getString(TOKEN, null));
		session.setAccessExpires(saved.getLong(EXPIRES, 0));
	}

	public static void clear(Context context) {
		// Removes every key in the file, not only the token and expiry.
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
