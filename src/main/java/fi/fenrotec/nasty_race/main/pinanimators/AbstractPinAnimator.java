/*
 * Places up to three needle images (value, min and max) on a gauge and turns them with short
 * rotation animations. The constructor scales the margins before loading pins, because loadImage
 * reads them. It takes the pivot from the white image: its width halved, then scaled, and the
 * scaled local pivot Y. Subclasses supply getRotationAngle and the sensing registration. setValue,
 * setMin and setMax map a value to an angle and animate from the angle stored by the last call.
 */
package fi.fenrotec.nasty_race.main.pinanimators;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fi.fenrotec.nasty_race.sensing.FullStateRefreshSensing;

/**
 * A base class for pin animators
 *
 */
abstract class AbstractPinAnimator {
	
	/**
	 * A zero yellow or orange id leaves that pin null, so it is never added or rotated. For
	 * example, a white image 41 px wide with scale 1.5 and localPivotY 100 gives pivot (30, 150),
	 * because 41/2 is integer-divided to 20 first.
	 */
	public AbstractPinAnimator(Context context, int rWhite, int rYellow, int rOrange, double scale, double xLeft, double yTop, double localPivotY) {
		
		this.context = context;
		this.scale = scale;
		this.marginLeft = xLeft * scale;
		this.marginTop = yTop * scale;
		
		valuePin = loadImage(rWhite);
		minPin = loadImage(rYellow);
		maxPin = loadImage(rOrange);	
			
		Bitmap bm = getBitmap(rWhite);
		pivot = new Point((int) (bm.getWidth()/2 * scale), (int)(localPivotY * scale));
	}
	

	/**
	 * Should return the rotation angle (in degrees) matching given value.
	 */
	abstract protected double getRotationAngle(double value);
	
	
	/**
	 * Register to listen for new updates from given sensing 
	 */
	public abstract void registerListeners(FullStateRefreshSensing sensing);
	
	
	/**
	 * Unregister from listening for new updates from given sensing
	 */
	public abstract void unregisterListeners(FullStateRefreshSensing sensing);
	
	
    protected void rotatePin(ImageView pin, double oldAngle, double newAngle, int xPivot, int yPivot) {
            
            // Angles are truncated to int, and the pivot is in absolute pixels within the pin
            // view. Because of fillAfter the needle stays at the end angle, so the next animation
            // starts where the stored old angle says. A repeat count of 0 means the repeat mode
            // has no effect.
            Animation rotate = new RotateAnimation((int)oldAngle, (int)newAngle, xPivot, yPivot);
            rotate.setDuration(100);
            rotate.setRepeatCount(0);
            rotate.setRepeatMode(Animation.REVERSE);
            rotate.setFillAfter(true);
            pin.startAnimation(rotate);
    }
    
	
    /**
     * These start at 0.0, so a needle's first animation sweeps from 0 degrees to its target.
     */
    protected double oldValueAngle, oldMinAngle, oldMaxAngle;
 
    
    class Pin {
    	
    	public ImageView imgView;
    	public RelativeLayout.LayoutParams params;
    }
	
    
    protected Pin valuePin;
    protected Pin minPin;
    protected Pin maxPin;
	protected Point pivot;
	protected RelativeLayout.LayoutParams params;
	protected Context context;
	protected double scale;
	protected double marginLeft;
	protected double marginTop;
	
	
	/**
	 * The value pin is added last so it draws above the min and max pins. Calling this a second
	 * time would try to give the same ImageViews a second parent.
	 */
	public void addViews(ViewGroup destination) {
		
		if (minPin != null)
			destination.addView(minPin.imgView, minPin.params);
		
		if (maxPin != null)
			destination.addView(maxPin.imgView, maxPin.params);
		
		if (valuePin != null)
			destination.addView(valuePin.imgView, valuePin.params);
		
		
	}
	
	
	private Bitmap getBitmap(int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}
	
	/**
	 * Returns null for id 0. Otherwise the pin is sized to the scaled bitmap and placed at the
	 * shared scaled margins, so all pins share one top-left corner. For example, a 20x120 bitmap
	 * at scale 0.5 with xLeft 100 gives a 10x60 view at leftMargin 50.
	 */
	protected Pin loadImage(int resId) {
		
		Pin pin = new Pin();
		if (resId != 0) {	
			
			Bitmap bm = getBitmap(resId);
			
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(resId);
			pin.imgView = imageView;
			pin.params = new RelativeLayout.LayoutParams((int)(scale * bm.getWidth()), (int)(scale * bm.getHeight()));
			pin.params.leftMargin = (int)marginLeft;
			pin.params.topMargin = (int)marginTop;
		}
		else {
			pin = null;
		}
		return pin;
	}
	
	/**
	 * Does nothing when the pin was not loaded. Otherwise it stores the new angle as the start
	 * point for the next call; setMin and setValue follow the same pattern.
	 */
	public void setMax(double value) {

		if (maxPin != null) {
			
			double rotateAngle = getRotationAngle(value);
			rotatePin(maxPin.imgView, oldMaxAngle, rotateAngle, pivot.x, pivot.y);
			oldMaxAngle = rotateAngle;
		}
	}

	public void setMin(double value) {

		if (minPin != null) {
			
			double rotateAngle = getRotationAngle(value);
			rotatePin(minPin.imgView, oldMinAngle, rotateAngle, pivot.x, pivot.y);
			oldMinAngle = rotateAngle;
		}
	}

	public void setValue(double value) {

		if (valuePin != null) {
			
			double rotateAngle = getRotationAngle(value);
			rotatePin(valuePin.imgView, oldValueAngle, rotateAngle, pivot.x, pivot.y);
			oldValueAngle = rotateAngle;
		}
	}
}
