/*
 * Follows the GPS provider through LocationManager and turns its callbacks into fix, speed,
 * movement and distance figures. onGpsStatusChanged decides whether a fix is held: either the
 * first-fix event arrives, or satellite status comes within 3 s of the last location.
 * onLocationChanged takes locations no more than every 200 ms of GPS time; it updates speed and
 * the moving flag, adds whole metres of distance, and calls the onLocationUpdated hook. Subclasses
 * react through empty hooks for first fix, gained fix, lost fix and each accepted location; reset
 * clears all figures for a new race.
 */
package fi.fenrotec.nasty_race.sensing;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import fi.fenrotec.nasty_race.helper.Utilities;

public class GpsStateMonitor implements GpsStatus.Listener, LocationListener
{
	private static String TAG = GpsStateMonitor.class.getSimpleName();
	
	/**
	 * How long, in ms, a fix is still held without new locations; satellite status events after
	 * that mark the fix as lost.
	 */
	private static final int GPS_FIX_HELD_THRESHOLD_TIME = 3000;
	private LocationManager locationManager;
	
	private boolean isOnTheMove;
	private boolean hasGPSFix;
	private boolean hasAcquiredGPSFix;
	/**
	 * Taken from elapsedRealtime for every location, even one thrown away, so the fix test has an
	 * up-to-date time.
	 */
	private long lastLocationRealTime;
	
	private Location previousLocation;
	private long movementStoppedTime;
	private long lastStoredLocationChangeMillis;
	
	private float speed;
	private float greatestSpeed;
	private int distance;
	/**
	 * Long.MAX_VALUE means the speed is not currently below 1 m/s; otherwise it holds the
	 * elapsedRealtime when the slow readings began.
	 */
	private long stoppedTime;
	
	public GpsStateMonitor(Context context)
	{
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		reset();
	}
	
	@Override
	public final void onLocationChanged(Location location)
	{
		long newTimeStamp = location.getTime();
		
		this.lastLocationRealTime = SystemClock.elapsedRealtime();
		
		Utilities.logLocation(TAG, "onLocationChanged", location);
		
		if(!hasGPSFix) {
			// Without a fix the speed is forced to 0, and the location is neither stored nor
			// counted toward distance.
			setSpeed(0.0f);
		} else if(newTimeStamp - lastStoredLocationChangeMillis > 200) {
			
			lastStoredLocationChangeMillis = newTimeStamp;
			
			if(location.hasSpeed()) {
				float speed = location.getSpeed();
				long newTime = location.getTime();

				if(speed > 0.5) {
					movementStoppedTime = 0;
				}
				else if(movementStoppedTime > 0) {
					if(newTime - movementStoppedTime <= 2000)
					{
						movementStoppedTime = newTime;
					}
				} 
				else {
					movementStoppedTime = newTime;
				}

				setSpeed(speed);
			}
			
			if(previousLocation != null) { 
				// distanceTo gives metres between this point and the last accepted one.
				onDistanceChanged(location.distanceTo(previousLocation));
			}
			
			onLocationUpdated(previousLocation, location);

			// Only locations that pass the throttle become the reference, so the distance adds up
			// along the throttled track.
			previousLocation = location;
		}
	}
	
	protected void onLocationUpdated(Location oldLocation, Location newLocation) {}

	private void setSpeed(float speed)
	{
		if(speed < 1.0f) {
			long nowTime = SystemClock.elapsedRealtime();
			
			// The first slow reading only starts the clock and still counts as moving; at least 2
			// s of slow readings are needed before isOnTheMove turns false.
			if(stoppedTime == Long.MAX_VALUE) {
				stoppedTime = nowTime;
				isOnTheMove = true;
			} else {
				if(nowTime - stoppedTime > 2000) {
					//movement has stopped for more than 2 seconds
					isOnTheMove = false;
				}
			}
		} else {
			stoppedTime = Long.MAX_VALUE;
			isOnTheMove = true;
		}
		
		/*legitize the speed*/
		speed = MathHelper.legitizeSpeed(speed);

		this.speed = speed;
		
		if (speed > this.greatestSpeed) {
			this.greatestSpeed = speed;
		}
	}
	
	public float getSpeed() {
		return this.speed;
	}
	
	private synchronized void onDistanceChanged(float distanceTravelledSinceLastCall) {
		// Each step is floored on its own, so steps under 1 m add nothing and 2.7 m adds 2.
		int intDistance = (int)Math.floor(distanceTravelledSinceLastCall);
      
		if (intDistance > 0) {
			this.setDistance(this.getDistance() + intDistance);
      	}
	}
	
	private void setDistance(int distance) {
		this.distance = distance;
	}
	
	public int getDistance() {
		return this.distance;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		Log.d(TAG, "Provider status changed: " + provider + " " + status + " " + extras);
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		Log.d(TAG, "provider got enabled: " + provider);
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		Log.d(TAG, "provider got disabled: " + provider);
	}

	@Override
	public void onGpsStatusChanged(int event)
	{
		boolean newGpsFix = false;
		
		switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				newGpsFix = true;
			break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// Other events, such as GPS start or stop, leave newGpsFix false and so count as
				// losing the fix.
				newGpsFix = (SystemClock.elapsedRealtime() - lastLocationRealTime) < (GPS_FIX_HELD_THRESHOLD_TIME);
			break;
		}
		
		// Fires onFirstFix once between resets, however often the fix is later lost and found
		// again.
		if(!this.hasAcquiredGPSFix && newGpsFix) {
			this.hasAcquiredGPSFix = true;
			onFirstFix();
		}
		
		
		if (newGpsFix != hasGPSFix)
		{
			hasGPSFix = newGpsFix;
			
			if (hasGPSFix)
			{
				onObtainedGpsFix();
			}
			else
			{
				// Losing the fix sets the live speed to 0 and starts the stop clock, before
				// listeners are told.
				this.setSpeed(0.0f);
				onLostGpsFix();
			}
		}
	}
	
	protected void onLostGpsFix()
	{
		
	}
	
	protected void onObtainedGpsFix()
	{
		
	}
	
	protected void onFirstFix() {		
	}

	public void startMonitoring()
	{
		// Minimum time 0 and minimum distance 0 ask for every location the provider produces.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		locationManager.addGpsStatusListener(this);
	}
	
	public void stopMonitoring()
	{
		locationManager.removeGpsStatusListener(this);
		locationManager.removeUpdates(this);
	}
	
	public float getGreatestSpeed() {
		return greatestSpeed;
	}

	public boolean isNotEnabled() {
		return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean hasNotAcquiredGPSFix() {
		return !this.hasAcquiredGPSFix;
	}
	
	public void reset() {
		lastLocationRealTime = 0;
		hasAcquiredGPSFix = false;
		hasGPSFix = false;
		isOnTheMove = false;
		previousLocation = null;
		movementStoppedTime = 0;
		lastStoredLocationChangeMillis = 0;
		speed = 0;
		distance = 0;
		
		// Removes only the status listener; location updates keep arriving until stopMonitoring.
		locationManager.removeGpsStatusListener(this);
		
		greatestSpeed = 0;
		stoppedTime = Long.MAX_VALUE;
	}

	public boolean hasGpsFix() {
		return hasGPSFix;
	}
	
	public boolean isOnTheMove() {
		return this.isOnTheMove;
	}
}
