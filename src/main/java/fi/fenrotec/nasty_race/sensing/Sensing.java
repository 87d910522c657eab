/*
 * Reads the accelerometer, magnetic field sensor and GPS and pushes derived values to listeners
 * that each hold one slot. Sensor events are cached per type. Once both accelerometer and magnetic
 * readings exist, a rotation matrix is built, remapped for the screen orientation and turned into
 * azimuth and pitch in degrees. Those are offset by the local magnetic declination and handed to
 * the angle and camber listeners when the update checks allow it. GPS fixes that carry speed
 * become speed, acceleration and deceleration callbacks, computed from the change since the
 * previous fix. startSensing subscribes to GPS and accelerometer updates and stopSensing removes
 * them, so listeners should be set before startSensing.
 */
package fi.fenrotec.nasty_race.sensing;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

@Deprecated
public class Sensing implements SensorEventListener, LocationListener {

	private static final String TAG = "Sensing";
	/**
	 * A 3x3 rotation matrix stored as a flat array, the form that getRotationMatrix and
	 * remapCoordinateSystem accept.
	 */
	private static final int MATRIX_SIZE = 9;
	private LocationManager locationManager;
	private SensorManager sensorManager;
	/**
	 * Holds the last magnetic field and accelerometer readings, each null until the first event of
	 * its type arrives; both must be non-null before orientation is computed.
	 */
	private float[] magneticFieldValues = null;
	private float[] accelerometerValues = null;
	/**
	 * Passed to the camber listener only when updateCamber returns true.
	 */
	private double currentCamber;
	private Sensor magneticFieldSensor;
	private Sensor accelerometerSensor;
	private Sensor gyroscope;

	private Resources resources;

	/**
	 * Each slot holds one listener and its setter replaces it. The sensor and GPS callbacks call
	 * the side force, acceleration, deceleration and speed listeners without a null check, so
	 * those must be set before events arrive; only the location listener may stay null.
	 */
	private OldCamberChangeListener camberChangeListener;
	private OldLocationChangeListener locationChangeListener;
	private OldSideForceChangeListener sideForceChangeListener;
	private OldDeccelerationChangeListener deccelerateChangeListener;
	private OldAccelerationChangeListener accelerationChangeListener;
	private OldAngleChangeListener angleChangeListener;
	private OldSpeedChangeListener speedChangeListener;
	private double currentAngle = 0;
	private float[] gyroscopeValues;
	/**
	 * Speed in m/s and fix time in ms of the previous GPS fix that had a speed, used to derive
	 * acceleration; both start at zero.
	 */
	private float lastSpeed;
	private long lastSpeedTime;

	public static interface OldLocationChangeListener {
		public void locationChanged(Location loc);
	}

	public static interface OldCamberChangeListener {
		public void camberChanged(double newCamberDegrees);
	}

	public static interface OldSideForceChangeListener {
		public void sideForceChanged(double newSideForce);
	}

	public static interface OldAngleChangeListener {
		public void angleChanged(double newAngleDegrees);
	}

	public static interface OldDeccelerationChangeListener {
		public void deccelerationChanged(double decceleration);
	}

	public static interface OldAccelerationChangeListener {
		public void accelerationChanged(double acceleration);
	}

	public static interface OldSpeedChangeListener {
		public void speedChanged(double speed);
	}

	/**
	 * Needs a Context that can supply the location and sensor services; nothing is registered
	 * until startSensing.
	 */
	public Sensing(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.locationManager = locationManager;
		this.sensorManager = sensorManager;
		this.resources = context.getResources();
		sensorInit();
	}

	/**
	 * getDefaultSensor returns null for a sensor the device lacks, and the matching field is then
	 * null.
	 */
	private void sensorInit() {
		magneticFieldSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accelerometerSensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		 switch(accuracy)
	        {
		 case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
			 Log.d(TAG, sensor.getName() + " accuracy changed to coarce");
			 break;
		 case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
			 Log.d(TAG, sensor.getName() + " accuracy changed to fine");
			 break;
	        }

	}

	/**
	 * Copies the values because the framework may reuse the SensorEvent and its array after the
	 * callback returns.
	 */
	private void updateSensorReadings(SensorEvent event){
		switch (event.sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			magneticFieldValues = event.values.clone();
			break;
		case Sensor.TYPE_ACCELEROMETER:
			accelerometerValues = event.values.clone();
			// The x-axis acceleration is sent as side force on every accelerometer event, so this
			// listener must be non-null by then.
			sideForceChangeListener.sideForceChanged( event.values[0]);
			break;
		case Sensor.TYPE_GYROSCOPE:
			gyroscopeValues = event.values.clone();
			break;
		}
	}

	/**
	 * Orientation needs only these two readings; the gyroscope copy plays no part.
	 */
	private boolean sensorValuesAvailable() {
		return magneticFieldValues != null && accelerometerValues != null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		updateSensorReadings(event);
		if (sensorValuesAvailable()) {
			float[] R = new float[MATRIX_SIZE];
			// Null skips the inclination matrix. getRotationMatrix returns false when the readings
			// cannot give a rotation, and the event is then ignored.
			if (SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues)) {
				float[] actual_orientation = new float[3];
				float[] inR;
				boolean success = true;
                int orientation = resources.getConfiguration().orientation;

				// Remaps the device axes to the screen orientation so azimuth and pitch match the
				// way the phone is held. Portrait uses X,Z, landscape uses -Z,X, and undefined
				// keeps the matrix as it is.
				switch (orientation) {

				case Configuration.ORIENTATION_UNDEFINED:
					inR = R;
					break;

				case Configuration.ORIENTATION_PORTRAIT:
					inR = new float[MATRIX_SIZE];
					success = SensorManager.remapCoordinateSystem(R,
							SensorManager.AXIS_X, SensorManager.AXIS_Z, inR);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					inR = new float[MATRIX_SIZE];
					success= SensorManager.remapCoordinateSystem(R,
							SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, inR);
					break;
				// Square and any other orientation value end in a RuntimeException thrown out of
				// the sensor callback.
				case Configuration.ORIENTATION_SQUARE:
					inR = new float[3];
					SensorManager.remapCoordinateSystem(R,
							SensorManager.AXIS_X, SensorManager.AXIS_Y, inR);
					throw new RuntimeException("Only landscape mode supported exception");
				default:
					throw new RuntimeException("WTF?!");
				}
				if( success){
					Log.d(TAG, "Remapping the coordinates succeeded!");
				} else {
					Log.e(TAG, "Remapping the coordinates failed!");
					return;
				}
				// getOrientation fills azimuth, pitch and roll in radians; azimuth becomes the
				// angle and pitch becomes the camber.
				SensorManager.getOrientation(inR, actual_orientation);
				double angle = Math.toDegrees(actual_orientation[0]);
				double camber = Math.toDegrees(actual_orientation[1]);

				Location lastKnown = getBestLastLocation();
				// Both values get the same declination offset from the freshest known fix.
				camber = applyMagneticFieldCorrection(camber, lastKnown);
				angle = applyMagneticFieldCorrection(angle, lastKnown);

				if( updateCamber(camber)) {
					camberChangeListener.camberChanged( currentCamber);
				}

				if( updateAngle(angle)) {
					angleChangeListener.angleChanged( currentAngle);
				}

			}



		}

	}


	public void setCamberChangeListener(OldCamberChangeListener listener) {
		this.camberChangeListener = listener;
	}

	public void setLocationChangeListener( OldLocationChangeListener listener) {
		this.locationChangeListener = listener;
	}

	public void setSideForceChangeListener( OldSideForceChangeListener listener) {
		this.sideForceChangeListener = listener;
	}

	private boolean updateAngle(double angle) {
		return false;
	}

	private boolean updateCamber(double camber) {
		return false;
	}


	/**
	 * Adds the magnetic declination, in degrees, for the fix's latitude, longitude and altitude at
	 * the current time: 30 degrees with a declination of 5 gives 35. Without a known location the
	 * value is returned unchanged.
	 */
	private double applyMagneticFieldCorrection(double angle, Location lastKnown) {
		if (lastKnown != null) {
			GeomagneticField gmf = new GeomagneticField(
					(float) lastKnown.getLatitude(), (float) lastKnown.getLongitude(),
					(float) lastKnown.getAltitude(),
					System.currentTimeMillis());
			angle += gmf.getDeclination();
		}
		return angle;
	}

	@Override
	public synchronized void onLocationChanged(Location loc) {
		// A null fix throws a RuntimeException instead of being ignored.
		if( loc == null) {
			throw new RuntimeException("puta");
		}
		// Fixes without speed skip the speed and acceleration callbacks and only reach the
		// location listener.
		if( loc.hasSpeed()) {
			float speedMetresPerSecond = loc.getSpeed();
			long currentTime = loc.getTime();
			// Milliseconds since the previous fix with speed; the first one measures from zero.
			long timeDifference = currentTime - lastSpeedTime;
			lastSpeedTime = currentTime;
			float lastSpeedDifference = speedMetresPerSecond - lastSpeed;
			lastSpeed = speedMetresPerSecond;
		// Float division gives m/s per ms and the factor 1000 turns it into m/s²: going from 10 to
		// 12 m/s over 500 ms gives 2 / 500 * 1000 = 4. Equal timestamps divide by zero and yield
		// infinity or NaN rather than an exception.
		double accelerationDeltaPerSecond = lastSpeedDifference / timeDifference * 1000;
		// A slowdown reports acceleration 0 and the deceleration as a positive number: going from
		// 12 to 9 m/s over 1000 ms gives -3, reported as deceleration 3. An unchanged speed counts
		// as acceleration 0.
		if( lastSpeedDifference < 0) {
			accelerationChangeListener.accelerationChanged( 0);
			deccelerateChangeListener.deccelerationChanged( -accelerationDeltaPerSecond);
		} else {
			accelerationChangeListener.accelerationChanged( accelerationDeltaPerSecond);
			deccelerateChangeListener.deccelerationChanged( 0);
		}
		speedChangeListener.speedChanged( speedMetresPerSecond);
		}
		if( locationChangeListener != null) {
			locationChangeListener.locationChanged( loc);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG, "provider status changed: " + provider + " " + status + " " + extras );
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG, "provider got enabled: " + provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG, "provider got disabled: " + provider);
	}

	/**
	 * Picks the newer of the last network and GPS fixes by timestamp, with GPS winning ties. If
	 * only one exists it is returned, and if neither exists the result is null.
	 */
	public Location getBestLastLocation () {
		Location lastNetworkLocation =
				locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER);
		Location lastGPSLocation =
				locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER);
		Location best;
		if( lastGPSLocation == null) {
			best = lastNetworkLocation;
		} else if(lastNetworkLocation == null) {
			best = lastGPSLocation;
		} else {
			if( lastNetworkLocation.getTime() > lastGPSLocation.getTime()) {
				best = lastNetworkLocation;
			} else {
				best = lastGPSLocation;
			}
		}
		return best;
	}

	public void setDeccelerationChangeListener(
			OldDeccelerationChangeListener deccelerationChangeListener) {
		this.deccelerateChangeListener = deccelerationChangeListener;
	}

	public void setAccelerationChangeListener(
			OldAccelerationChangeListener accelerationChangeListener) {
		this.accelerationChangeListener = accelerationChangeListener;

	}

	public void setSpeedChangeListener(OldSpeedChangeListener speedChangeListener) {
		this.speedChangeListener = speedChangeListener;
	}

	/**
	 * Asks GPS for every update (0 ms minimum interval, 0 m minimum distance), delivered on the
	 * calling thread's Looper, so the caller needs one. The accelerometer is requested at game
	 * rate.
	 */
	public void startSensing() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * unregisterListener(this) drops this listener from every sensor, and removeUpdates stops all
	 * location updates to it.
	 */
	public void stopSensing() {
		locationManager.removeUpdates(this);
        sensorManager.unregisterListener(this);
	}

}
