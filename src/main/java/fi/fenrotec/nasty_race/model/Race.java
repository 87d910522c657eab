/*
 * Times one race against SystemClock.elapsedRealtime: startRace records the start and stopRace
 * freezes the running time. A final duration of zero means the race is still running.
 */
package fi.fenrotec.nasty_race.model;

import android.os.SystemClock;

public class Race {
	private long finalDuration;
	private int id;
	private String carId;
	private boolean keepLocations = true;
	private long startedAt;

	public Race(int id, String carId, boolean keepLocations) {
		this.id = id;
		this.carId = carId;
		this.keepLocations = keepLocations;
		startedAt = -1;
	}

	public int getId() {
		return id;
	}

	public String getCarId() {
		return carId;
	}

	public boolean getKeepLocations() {
		return keepLocations;
	}

	public long runningTime() {
		return finalDuration == 0 ? timeSinceStart() : finalDuration;
	}

	private long timeSinceStart() {
		if (startedAt != -1)
			return SystemClock.elapsedRealtime() - startedAt;
		else
			return -1;
	}

	/**
	 * Takes the total time since start minus the frozen duration; started at 1000 ms and stopped
	 * at 4000 ms, at 6000 ms it returns 5000 - 3000 = 2000.
	 */
	public long timeSinceStop() {
		if (!hasStopped()) {
			throw new RuntimeException("The race hasn't stopped yet!");
		} else {
			return timeSinceStart() - runningTime();
		}
	}

	public void stopRace() {
		finalDuration = runningTime();
	}
	

	public boolean hasStopped() {
		return finalDuration != 0;
	}

	public void disallowKeepingLocations() {
		keepLocations = false;
	}

	public void startRace() {
		startedAt = SystemClock.elapsedRealtime();
	}
}
