package fi.fenrotec.nasty_race.facebook;

import android.app.Activity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SessionEvents {

	/**
	 * Static maps hold strong references to activities until their lists are emptied; an emptied
	 * list's entry is removed.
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
	        	if (mAuthListeners.get(context).isEmpty())
	        		mAuthListeners.remove(context);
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
	    	if ( mLogoutListeners.get(context) != null ) {
	    		mLogoutListeners.get(context).remove(listener);
	    		if (mLogoutListeners.get(context).isEmpty())
	    			mLogoutListeners.remove(context);
	    	}
	    }
	    
	    /**
	     * Successful login.
	     */
	    public static void onLoginSuccess(Activity context) {
	    	// An activity with no auth listener has no list, and nobody is told.
	    	LinkedList<AuthListener> authListeners = mAuthListeners.get(context); 
	        // Listeners run in registration order; one that adds or removes a listener for the
	        // same activity during this loop causes ConcurrentModificationException.
	        if (authListeners != null)
	        for (AuthListener listener: authListeners) {
	            listener.onAuthSucceed();
	        }
	    }

	    /**
	     * Login error.
	     */
	    public static void onLoginError(Activity context, String error) {
	    	LinkedList<AuthListener> authListeners = mAuthListeners.get(context);
	        if (authListeners != null)
	        for (AuthListener listener: authListeners) {
	            listener.onAuthFail(error);
	        }
	    }

	    /**
	     * Begin the logout process.
	     */
	    public static void onLogoutBegin(Activity context) {
	    	// Like the auth events, this tells nobody when the activity has no logout listener.
	    	LinkedList<LogoutListener> logoutListeners = mLogoutListeners.get(context);
	        if (logoutListeners != null)
	        for (LogoutListener l : logoutListeners ) {
	            l.onLogoutBegin();
	        }
	    }

	    /**
	     * The logout has been completed.
	     */
	    public static void onLogoutFinish(Activity context) {
	    	LinkedList<LogoutListener> logoutListeners = mLogoutListeners.get(context);
	        if (logoutListeners != null)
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
