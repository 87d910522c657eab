package fi.fenrotec.nasty_race.main.pinanimators;

import android.content.Context;

import fi.fenrotec.nasty_race.sensing.FullStateRefreshSensing;
import fi.fenrotec.nasty_race.sensing.MathHelper;
import fi.fenrotec.nasty_race.sensing.SensingState;

/**
 * An animator to move needles in an acceleration meter 
 *
 */
public class AccelPinAnimator extends AbstractPinAnimator implements FullStateRefreshSensing.StateUpdateListener {

	public AccelPinAnimator(Context context, int rWhite, int rYellow, int rOrange, double scale, double xLeft, double yTop, double localPivotY) {
		
		super(context, rWhite, rYellow, rOrange, scale, xLeft, yTop, localPivotY);		
	}
	
	
	/**
	 * Piecewise gauge scale: 0 g at 60 degrees, 1 g at 130, 2 g at 230, clamped at 300 from 3 g.
	 * Example: 1.5 g gives 130 + 50 = 180 degrees.
	 */
	protected double getRotationAngle(double value) {
		
		double rotateAngle; 
		
		double acc = MathHelper.accelerationTo_gForce(value);
		if (acc <= 0) {
			rotateAngle = 60;
		}
		else if (acc < 1.0) {
			rotateAngle =  60 + acc*70.0;
		}

		else if (acc < 2.0) {
			rotateAngle =  130 + (acc-1.0)*100.0;
		}
		
		else if (acc < 3.0) {
			rotateAngle =  230 + (acc-2.0)*70.0;
		}
		else {
			rotateAngle = 230 + 70;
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

		// The value needle follows current acceleration; the maximum needle follows the greatest
		// recorded one.
		setValue(state.getRawAcceleration());
		setMax(state.getRawGreatestAcceleration());
	}
}
