package fi.fenrotec.nasty_race.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import fi.fenrotec.nasty_race.R;

/**
 * 
 * Splash screen activity for the nasty race application.
 *
 */
public class SplashActivity extends Activity {
	
	/**
	 * Splash time in milliseconds.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		// Here we can do some initializations
		doSomeGlobalInitializationHere();
		
		// The Handler is bound to the main thread's looper, so the switch runs on the UI thread.
		new Handler().postDelayed(new Runnable(){
            public void run() {
                // Leaving the splash with back cancels the switch.
                if (!isFinishing())
                    startStartupActivity();
            }
        }, SPLASH_DISPLAY_LENGTH);
	}
	
	private void doSomeGlobalInitializationHere(){
	}
	
	/** Starts the Startup Activity */
	private void startStartupActivity() {
		Intent mainIntent = new Intent(this, StartupActivity.class);
		startActivity(mainIntent);
		// Finishing removes the splash from the back stack.
		finish();
	}
}
