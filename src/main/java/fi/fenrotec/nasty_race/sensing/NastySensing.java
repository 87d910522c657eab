/*
 * Deprecated sensing contract that pushes each measured value through its own listener type, with
 * paired add and remove methods plus getters for live and peak figures. FullStateRefreshSensing,
 * shown here, does not declare this interface; it delivers whole SensingState snapshots to one
 * listener type instead.
 */
package fi.fenrotec.nasty_race.sensing;

/**
 * Kept for existing references only; new code should not implement or depend on it.
 */
@Deprecated
public interface NastySensing
{
	/**
	 * The same listener type carries both forward acceleration and deceleration, picked by which
	 * add method registered it.
	 */
	public interface AccelerationChangeListener
	{
		void accelerationChanged(double acceleration);
	}
	
	/**
	 * Same shape as FullStateRefreshSensing.GpsLockListener but a separate type, so an object
	 * implementing one does not count as the other.
	 */
	public interface GpsLockListener {
		public void gpsLockChanged(boolean hasFix);
	}
	
	public interface DurationChangeListener
	{
		void durationChanged(int duration);
	}
	
	public interface DistanceChangeListener
	{
		void distanceChanged(int distance);
	}
	
	public interface SpeedChangeListener
	{
		void speedChanged(double speed);
	}
	
	/**
	 * Used for live, greatest left and greatest right side force alike, told apart by
	 * registration.
	 */
	public interface SideForceChangeListener
	{
		void sideForceChanged(double force);
	}
	
	void startSensing();
	void stopSensing();
	
	void addGreatestSpeedChangeListener(SpeedChangeListener listener);
	void addSpeedChangeListener(SpeedChangeListener listener);
	
	void addSideForceChangeListener(SideForceChangeListener listener);
	void addGreatestLeftSideForceChangeListener(SideForceChangeListener listener);
	void addGreatestRightSideForceChangeListener(SideForceChangeListener listener);
	
	void addGreatestAccelerationChangeListener(AccelerationChangeListener listener);
	void addAccelerationChangeListener(AccelerationChangeListener listener);
	
	void addGreatestDeccelerationChangeListener(AccelerationChangeListener listener);
	void addDeccelerationChangeListener(AccelerationChangeListener listener);
	
	void addDistanceChangeListener(DistanceChangeListener listener);
	void addDurationChangeListener(DurationChangeListener listener);
	
	void addGpsLockListener(GpsLockListener listener);
	
	void removeGreatestSpeedChangeListener(SpeedChangeListener listener);
	void removeSpeedChangeListener(SpeedChangeListener listener);
	
	void removeSideForceChangeListener(SideForceChangeListener listener);
	void removeGreatestLeftSideForceChangeListener(SideForceChangeListener listener);
	void removeGreatestRightSideForceChangeListener(SideForceChangeListener listener);
	
	void removeGreatestAccelerationChangeListener(AccelerationChangeListener listener);
	void removeAccelerationChangeListener(AccelerationChangeListener listener);
	
	void removeGreatestDeccelerationChangeListener(AccelerationChangeListener listener);
	void removeDistanceChangeListener(DistanceChangeListener listener);
	void removeDurationChangeListener(DurationChangeListener listener);
	
	void removeGpsLockListener(GpsLockListener listener);

	double getGreatestSpeed();
	float getCurrentSpeed();
	
	double getGreatestLeftSideForce();
	double getGreatestRightSideForce();
	double getCurrentSideForce();
	
	double getGreatestDecceleration();
	double getGreatestAcceleration();
	double getCurrentAcceleration();
	
	/**
	 * Get the total distance of the current race.
	 */
	int getCurrentDistance();
	
	/**
	 * Get the total duration of the current race
	 * @return duration in minutes
	 */
	int getCurrentDuration();
	
	/**
	 * Toggle the running status of the sensing activities.
	 * @return if the new status is running or not
	 */
	boolean toggle();
	
	/**
	 * Worded in the negative: true means the GPS provider is switched off.
	 */
	boolean gpsIsNotEnabled();
	
	/**
	 * Is the sensing activity running.
	 */
	boolean isRunning();
	
	/**
	 * Also negative: true until the first fix of the current race.
	 */
	boolean hasNotAcquiredGPSFix();
	
	/**
	 * Marks the current race so its stored locations are not kept.
	 */
	void disallowKeepingLocations();
}
