package fi.fenrotec.nasty_race.main.pinanimators;

import android.app.Activity;
import android.util.Log;

import fi.fenrotec.nasty_race.helper.UserSettings;
import fi.fenrotec.nasty_race.helper.Utilities;
import fi.fenrotec.nasty_race.sensing.FullStateRefreshSensing;
import fi.fenrotec.nasty_race.sensing.MathHelper;
import fi.fenrotec.nasty_race.sensing.SensingState;

/**
 * An animator to move needles in a speed meter 
 *
 */
public class SpeedPinAnimator extends AbstractPinAnimator implements FullStateRefreshSensing.StateUpdateListener {

	private UserSettings userSettings;
	private FullStateRefreshSensing sensing;

	public SpeedPinAnimator(Activity activity, int rWhite, int rYellow, int rOrange, double scale, double xLeft, double yTop, double localPivotY) {
		
		super(activity, rWhite, rYellow, rOrange, scale, xLeft, yTop, localPivotY);
		
		userSettings = new UserSettings(activity);
		sensing = Utilities.getSensing(activity);
	}
	
	
	/**
	 * The unit is read on every call, so changing it in settings affects the next update without
	 * recreating the animator.
	 */
	protected double getRotationAngle(double mps) {
		
		double rotateAngle;					

		// Piecewise linear needle scales, one for km/h and one for mph

		if (userSettings.usesSIUnits()) {
			double kmph = MathHelper.mpsTo_kmph(mps);
			if (kmph <= 0) {
				rotateAngle = -86.0;
			}
			else if (kmph <= 40) {
				// Segments join end to end: 40 km/h gives about -67.8 degrees, next segment starts
				// at -67; 180 km/h gives about 63.9, next starts at 66; 228 km/h gives 112.08,
				// next starts at 113.
				rotateAngle = -86.0 + kmph * 0.455;
				
			}
			else if (kmph <= 180) {
				rotateAngle = -67.0 + ((kmph-40) * 0.935);				
			}
			else if (kmph <= 228) {
				rotateAngle = 66.0 + ((kmph-180) * 0.960);				
			}
			else if (kmph <= 300) {
				rotateAngle = 113.0 + ((kmph-228) * 1.050);				
			}
			else 
			{
				// Clamped at the 300 km/h angle, 113 + 75.6 = 188.6 degrees.
				rotateAngle = 113 + (1.05*72);
			}
			Log.d("NastyRace", "speed: " +kmph + ", angle: " +rotateAngle);
		}
		else {
			double mph = MathHelper.mpsTo_mph(mps);
			if (mph <= 0) {
				rotateAngle = -86.0;
			}
			else if (mph <= 90) {
				// 90 mph gives -86 + 114.75 = 28.75 degrees, where the next segment starts; 180
				// mph reaches 190.75, the clamp value.
				rotateAngle = -86.0 + (mph * 1.275);
			}
			else if (mph <= 180) {
				rotateAngle = 28.75 + ((mph-90) * 1.800);				
			}
			else {
				rotateAngle = 190.75;
			}
			Log.d("NastyRace", "speed: " +mph + ", angle: " +rotateAngle);
		}
		
		return rotateAngle;
	}
	
	
	/** Start listening for new updates from given sensing
	 * 
	 * @param sensing
	 */
	public void registerListeners(FullStateRefreshSensing sensing) {

		// Immediately update the displayed value from the current state
		// (without this, animation starts from standard value and cross through 
		// the current value before settling)
		refreshState(sensing.getLastSensingState());
		// The check runs after registering, so a mismatched sensing instance has already taken
		// this listener when the exception is thrown.
		sensing.requestStateUpdates(this);
		
		if (sensing != this.sensing) {
			throw new RuntimeException("Detected multiple instances of sensing!");
		}
	}
	
	
	public void unregisterListeners(FullStateRefreshSensing sensing) {
		
		sensing.unregisterForStateUpdates(this);
	}
	
	@Override
	public void refreshState(SensingState state) {
		
		setValue(state.getRawSpeed());
		setMax(state.getRawGreatestSpeed());
	}
}
