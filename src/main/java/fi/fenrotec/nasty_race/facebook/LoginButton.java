/*
 * Makes an image button restart the Facebook session: each click logs out, and the logout finish
 * event starts a fresh authorize dialog. init must run before the first click, as it sets the
 * fields the button uses and registers the SessionListener for the host activity. A completed
 * dialog triggers a backend call whose result is broadcast as login success or error, and success
 * makes SessionListener save the session. Detaching from the window unregisters the listener.
 */
package fi.fenrotec.nasty_race.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import fi.fenrotec.nasty_race.backend.AsyncFacebookLoggedInBackendCall;
import fi.fenrotec.nasty_race.backend.Response;

public class LoginButton extends ImageButton {


	private Facebook mFb;
	private Handler mHandler;
	private Activity mActivity;
	private String[] mPermissions;
	
	private SessionListener mSessionListener = new SessionListener();
	
	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void init(Activity activity, Handler handler, Facebook fb){
		init(activity, handler, fb, new String[]{});
	}
	
	public void init(Activity activity, Handler handler, Facebook fb, String[] permissions){
		mActivity = activity;
		mFb = fb;
		mPermissions = permissions;
		mHandler = handler;
		
		setBackgroundColor(Color.TRANSPARENT);
		
		this.drawableStateChanged();
		// Registering under mActivity matters: SessionEvents only notifies listeners stored under
		// the same activity later passed to onLogoutFinish and onLoginSuccess.
		SessionEvents.addAuthListener(mActivity, mSessionListener);
		SessionEvents.addLogoutListener(mActivity, mSessionListener);
		this.setOnClickListener(new ButtonOnClickListener());
		
	}
	
	private void loginDidSucceed() {
		FlurryAgent.logEvent("Facebook_login");
		// Listeners hear of a successful login only after the backend call succeeds; a backend
		// failure becomes a login error carrying the response message.
		new AsyncFacebookLoggedInBackendCall(mActivity) {
			
			
			@Override
			protected void onPostExecute(Response result) {
				super.onPostExecute(result);
				if(result.succeeded()) {
					SessionEvents.onLoginSuccess(mActivity);	
				} else {
					SessionEvents.onLoginError(mActivity, result.getMessage());
				}
			}
			
		}.execute();
		
	}
	
	private void doLogout() {
		SessionEvents.onLogoutBegin(mActivity);
		// The stored session is cleared before the network logout starts, so it is gone whether or
		// not the logout request completes.
		SessionStore.clear(mActivity.getApplicationContext());
		FBUtility.mAsyncRunner.logout(mActivity, new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				SessionEvents.onLogoutFinish(mActivity);
			}
		});
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		SessionEvents.removeAuthListener(mActivity, mSessionListener);
		SessionEvents.removeLogoutListener(mActivity, mSessionListener);

	}

	/**
	 * Every click logs out first; the next login is started only from the logout finish event.
	 */
	private final class ButtonOnClickListener implements OnClickListener {
        public void onClick(View arg0) {
        	doLogout();
        }
    }
	
	private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
        	loginDidSucceed();
        }

        public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(mActivity, error.getMessage());
        }
        
        public void onError(DialogError error) {
        	SessionEvents.onLoginError(mActivity,error.getMessage());
        }

        public void onCancel() {
            // Cancelling the dialog is reported as a login error with a fixed message.
            SessionEvents.onLoginError(mActivity, "Action Canceled");
        }
    }
	
	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
		@Override
		public void onAuthSucceed() {
			SessionStore.save(mFb, getContext().getApplicationContext());
		}
		@Override
		public void onAuthFail(String error) {
		}

		@Override
		public void onLogoutBegin() {
		}

		@Override
		public void onLogoutFinish() {
			// Authorization runs on the thread that owns mHandler, not on the thread that
			// delivered the logout callback.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mFb.authorize(mActivity, mPermissions,
							-1, new LoginDialogListener());
				}
			});
		}
	}

}
