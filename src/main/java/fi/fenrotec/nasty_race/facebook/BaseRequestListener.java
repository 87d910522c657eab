package fi.fenrotec.nasty_race.facebook;

import com.facebook.android.AsyncFacebookRunner.RequestListener;

/**
 * Base of the listeners handed to AsyncFacebookRunner; subclasses handle the completed request.
 */
public abstract class BaseRequestListener implements RequestListener {
}
