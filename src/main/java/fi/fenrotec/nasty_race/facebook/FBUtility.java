/*
 * Holds one shared, process-wide Facebook client, its async runner and the permissions to request.
 */
package fi.fenrotec.nasty_race.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

public class FBUtility {
	public static Facebook mFacebook = null;
	public static AsyncFacebookRunner mAsyncRunner;
	public static String[] permissions = {"email"};
}
