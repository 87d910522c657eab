package fi.fenrotec.nasty_race.facebook;

import android.app.Activity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SessionEvents {

	/**
	 * Static maps hold strong references to activities until their lists are emptied; entries are
	 * never removed, only their listeners.
	 */
	private static Map<Activity, LinkedList<AuthListener>> mAuthListeners = 
		new HashMap<Activity, LinkedList<AuthListener>>();
	   private static Map<Activity, LinkedList<LogoutListener>> mLogoutListeners =
	        new HashMap<Activity, LinkedList<LogoutListener>>();

	
	
	   /**
	     * Associate the given listener with an activity. The listener's callback is invoked
	     * when there was a change in state.
	     */
	    public static void addAuthListener(Activity context, AuthListener listener) {
	        // Lists are created lazily, so an activity with no listeners added has no entry at
	        // all.
	        if (mAuthListeners.get(context) == null){
	        	mAuthListeners.put(context, new LinkedList<AuthListener>());
	        }
	        mAuthListeners.get(context).add(listener);
	    }

	    /**
	     * Remove the given listener from an activity.
	     */
	    public static void removeAuthListener(Activity context, AuthListener listener) {
	        if (mAuthListeners.get(context) != null){
	        	mAuthListeners.get(context).remove(listener);
	        }
	    }

	    /**
	     * Associate the given listener with an activity. The listener's callback is invoked
	     * when there was a change in state.
	     */
	    public static void addLogoutListener(Activity context, LogoutListener listener) {
	    	if (mLogoutListeners.get(context) == null){
	    		mLogoutListeners.put(context, new LinkedList<LogoutListener>());
	    	}
	        mLogoutListeners.get(context).add(listener);
	    }

	    /**
	     * Remove the given listener from an activity.
	     */
	    public static void removeLogoutListener(Activity context, LogoutListener listener) {
	    	if ( mLogoutListeners.get(context) != null )
	    		mLogoutListeners.get(context).remove(listener);
	    }
	    
	    /**
	     * Successful login.
	     */
	    public static void onLoginSuccess(Activity context) {
	    	// Throws NullPointerException if no auth listener was ever added for this activity,
	    	// because the list is used without a null check.
	    	LinkedList<AuthListener> authListeners = mAuthListeners.get(context); 
	        // Listeners run in registration order; one that adds or removes a listener for the
	        // same activity during this loop causes ConcurrentModificationException.
	        for (AuthListener listener: authListeners) {
	            listener.onAuthSucceed();
	        }
	    }

	    /**
	     * Login error.
	     */
	    public static void onLoginError(Activity context, String error) {
	    	LinkedList<AuthListener> authListeners = mAuthListeners.get(context);
	        for (AuthListener listener: authListeners) {
	            listener.onAuthFail(error);
	        }
	    }

	    /**
	     * Begin the logout process.
	     */
	    public static void onLogoutBegin(Activity context) {
	    	// Like the auth events, this fails with NullPointerException when no logout listener
	    	// was ever added for the activity.
	    	LinkedList<LogoutListener> logoutListeners = mLogoutListeners.get(context);
	        for (LogoutListener l : logoutListeners ) {
	            l.onLogoutBegin();
	        }
	    }

	    /**
	     * The logout has been completed.
	     */
	    public static void onLogoutFinish(Activity context) {
	    	LinkedList<LogoutListener> logoutListeners = mLogoutListeners.get(context);
	        for (LogoutListener l : logoutListeners) {
	            l.onLogoutFinish();
	        }
	    }
	    
	    /**
	     * Callback interface for listen facebook authentication to request changes.
	     */
	    public interface AuthListener {

	        public void onAuthSucceed();

	        public void onAuthFail(String error);
	    }

	    /**
	     * Callback interface for session logout requests.
	     */
	    public interface LogoutListener {
	        public void onLogoutBegin();

	        public void onLogoutFinish();
	    }
	
}
