package fi.fenrotec.nasty_race.main.pinanimators;

import android.content.Context;
import android.util.Log;

import fi.fenrotec.nasty_race.sensing.FullStateRefreshSensing;
import fi.fenrotec.nasty_race.sensing.MathHelper;
import fi.fenrotec.nasty_race.sensing.SensingState;

/**
 * An animator to move needles in a side force meter 
 *
 */
public class SideForcePinAnimator extends AbstractPinAnimator implements FullStateRefreshSensing.StateUpdateListener {

	private final static double SIDE_ACCEL_MAX_SIDE_ACCELERATION_GFORCE = 1.5;
	private final static double SIDE_ACCEL_ANGLE_RANGE = 120.0;
	private final static double SIDE_ACCEL_MAX_ANGLE = 60.0;
	private final static double SIDE_ACCEL_MIN_ANGLE = -60.0;

	public SideForcePinAnimator(Context context, int rWhite, int rYellow, int rOrange, double scale, double xLeft, double yTop, double localPivotY) {
		
		super(context, rWhite, rYellow, rOrange, scale, xLeft, yTop, localPivotY);		
	}
	
	
	/**
	 * Maps -1.5 g..+1.5 g linearly onto 60..-60 degrees and clamps beyond. Example: 0 g gives x =
	 * 0.5 and 0 degrees; 0.75 g gives x = 0.75 and -30 degrees.
	 */
	protected double getRotationAngle(double value) {
		
		double rotateAngle; 
		
		value = MathHelper.accelerationTo_gForce(value);
		Log.d("NastyRace", "force: " +value);
		// Negative force turns the needle toward positive angles, so left and right force swing in
		// opposite directions.
		if (value <= -SIDE_ACCEL_MAX_SIDE_ACCELERATION_GFORCE) {
			rotateAngle = SIDE_ACCEL_MAX_ANGLE;
		}
		else if (value < SIDE_ACCEL_MAX_SIDE_ACCELERATION_GFORCE) {
			double x = (SIDE_ACCEL_MAX_SIDE_ACCELERATION_GFORCE + value) / (2 * SIDE_ACCEL_MAX_SIDE_ACCELERATION_GFORCE);
			rotateAngle = SIDE_ACCEL_MAX_ANGLE - (x*SIDE_ACCEL_ANGLE_RANGE);
		}

		else {
			rotateAngle = SIDE_ACCEL_MIN_ANGLE;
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
		sensing.requestStateUpdates(this);
	}
	
	
	public void unregisterListeners(FullStateRefreshSensing sensing) {
		
		sensing.unregisterForStateUpdates(this);
	}

	
	
	@Override
	public void refreshState(SensingState state) {	
		
		setValue(state.getRawSideForce());
		// The minimum needle shows the greatest left force and the maximum needle the greatest
		// right force.
		setMin(state.getRawGreatestLeftSideForce());
		setMax(state.getRawGreatestRightSideForce());
	}
}
