/*
 * Runs one recorded race by combining a GPS monitor and an accelerometer monitor. Each accepted
 * location and each accelerometer event is stored against the current Race. startSensing begins
 * GPS only; the first GPS fix starts the accelerometer, a per-minute duration counter and a
 * one-second refresh timer. Each refresh builds a RawState snapshot from both monitors and passes
 * it, wrapped in a SensingState, to the registered listeners. stopSensing halts everything and
 * schedules a reset one minute later that zeroes the figures; the next startSensing cancels that
 * reset.
 */
package fi.fenrotec.nasty_race.sensing;

import android.content.Context;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import fi.fenrotec.nasty_race.NastyRaceApplication;
import fi.fenrotec.nasty_race.db.LocationsAdapter;
import fi.fenrotec.nasty_race.db.RaceAdapter;
import fi.fenrotec.nasty_race.db.SensorsAdapter;
import fi.fenrotec.nasty_race.helper.UserSettings;
import fi.fenrotec.nasty_race.model.Race;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FullStateRefreshSensing
{
	/**
	 * Gets a new SensingState every second once the race has its first fix, and once more each
	 * time race data is reset.
	 */
	public interface StateUpdateListener
	{
		public void refreshState(SensingState state);
	}
	
	/**
	 * Called only when the monitor's fix flag flips: true when a fix is gained, false when it is
	 * lost, never twice in a row with the same value.
	 */
	public interface GpsLockListener {
		public void gpsLockChanged(boolean hasFix);
	}
	
	/**
	 * Delay and period of the refresh timer, in milliseconds, so listeners first hear from it one
	 * second after the first fix.
	 */
	private static final int BROADCAST_REFRESHED_STATE_FREQUENCY = 1000;
	protected static final String TAG = FullStateRefreshSensing.class.getSimpleName();
	
	/**
	 * Null before the first startSensing and again after each reset; the adapters store locations
	 * and sensor readings against it.
	 */
	protected Race race;
	
	private NastyRaceApplication application;
	private UserSettings userSettings;
	/**
	 * Sets, so registering the same listener twice still gives one callback per event.
	 */
	private Set<StateUpdateListener> updateListeners = new HashSet<StateUpdateListener>();
	private Set<GpsLockListener> gpsLockListeners = new HashSet<GpsLockListener>(1);
	
	private GpsStateMonitor gpsStateMonitor;
	private AccelerometerStateMonitor accelerometerStateMonitor;

	/**
	 * Replaced whole on each refresh or reset, never changed in place.
	 */
	private SensingState lastState;
	/**
	 * Whole minutes since the first fix, counted up by the duration timer and set back to 0 by
	 * resetRaceData.
	 */
	private int duration;
	
	/**
	 * Kept as separate timers so that restarting or cancelling one never touches the others.
	 */
	private SynchronizedTimer timer = new SynchronizedTimer();
	private SynchronizedTimer resetTimer = new SynchronizedTimer();
	protected SynchronizedTimer updateTimer = new SynchronizedTimer();
	
	private LocationsAdapter locationAdapter;
	private RaceAdapter raceAdapter;
	private SensorsAdapter sensorsAdapter;
	
	private boolean sensingEnabled;
	
	public FullStateRefreshSensing(Context context, NastyRaceApplication application)
	{
		this.application = application;
		this.userSettings = new UserSettings(context);
		// An all-zero state, so getLastSensingState has something to return before any refresh.
		this.lastState = new SensingState(new RawState(userSettings.usesSIUnits()));
		
		locationAdapter = new LocationsAdapter(context);		
		raceAdapter = new RaceAdapter(context);
		sensorsAdapter = new SensorsAdapter(context);
		
		this.gpsStateMonitor = new GpsStateMonitor(context) {
			
			@Override
			public void onLocationUpdated(Location oldLocation, Location newLocation) {
				// Gets only the locations that passed the monitor's 200 ms throttle, so stored
				// points are at least that far apart in GPS time.
				locationAdapter.<LocationsAdapter>openG().create(race, newLocation);
			}
			
			protected void onFirstFix() {
				Log.d(TAG, "got first fix!");
				
				// These three start here, not in startSensing, so the duration and the live
				// figures count from the first fix.
				FullStateRefreshSensing.this.accelerometerStateMonitor.startMonitoring();
				FullStateRefreshSensing.this.startTimingForDuration();
				FullStateRefreshSensing.this.startRefreshScreenTimer();
			};
			
			protected void onObtainedGpsFix() {
				for(GpsLockListener listener : gpsLockListeners) {
					listener.gpsLockChanged(true);
				}
			};
			
			protected void onLostGpsFix() {
				for(GpsLockListener listener : gpsLockListeners) {
					listener.gpsLockChanged(false);
				}
			};
		};
		
		this.accelerometerStateMonitor = new AccelerometerStateMonitor(context) {			
			@Override
			protected void onAccelerometerUpdated(SensorEvent event) {
				// Stores the raw x, y and z values with the event timestamp, which Android gives
				// in nanoseconds.
				sensorsAdapter.<SensorsAdapter>openG().create(race, event.values[0], event.values[1], event.values[2], event.timestamp);
			}
		};
	}
	
	protected void startRefreshScreenTimer() {
		final Timer timer = new Timer();
		
		final TimerTask task = new TimerTask() {

			// Built along with the task, so it binds to the Looper of the thread that called this
			// method; the Timer thread only posts, and onStateRefresh and the listeners run on
			// that Looper thread.
			Handler handler = new Handler();
			
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onStateRefresh();
					}

				});
			}

		};
		
		// The starter runs inside SynchronizedTimer.start, after any earlier refresh Timer has
		// been cancelled, so two refresh loops never run at once.
		this.updateTimer.start(timer, task, new Runnable(){

			@Override
			public void run() {
				timer.scheduleAtFixedRate(task, BROADCAST_REFRESHED_STATE_FREQUENCY, BROADCAST_REFRESHED_STATE_FREQUENCY);
			}
			
		});
	}
	
	public synchronized void startSensing()
	{
		// Cancels a reset still pending from the last stop; without this it could fire during the
		// new race and wipe its data.
		this.resetTimer.cancel();
		
		resetRaceData();
		
		this.sensingEnabled = true;
		this.gpsStateMonitor.startMonitoring();
		// The new race is created in the database for the selected car only after resetRaceData
		// has set race to null.
		race = raceAdapter.<RaceAdapter>openG().create(application.getSelectedCarId(), true);
		raceAdapter.close();
	}
	
	public synchronized void stopSensing()
	{
		this.sensingEnabled = false;
		this.gpsStateMonitor.stopMonitoring();
		this.accelerometerStateMonitor.stopMonitoring();
		
		if(timer != null) {
			timer.cancel();
		}
		
		if(updateTimer != null) {
			updateTimer.cancel();
		}
		
		locationAdapter.close();
		sensorsAdapter.close();
		raceAdapter.close();
		
		
		
		race.stopRace();
		
		/*set up a timer that resets the situation after one minute passes*/
		TimerTask task = new TimerTask() {
			private Handler handler = new Handler();
			
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						resetRaceData();
					}
				});
			};
		};
		
		final Timer timer = new Timer();
		resetTimer.start(timer, task, new Runnable(){
			@Override
			public void run() {
				// A one-shot delay of 60000 ms; start has already cancelled any reset scheduled
				// before this one.
				timer.schedule(task, 60000);
			}
		});
	}
	
	public synchronized boolean toggle()
	{
		if(sensingEnabled) {
			stopSensing();
		} else {
			startSensing();
		}
		
		// Returns the state after the switch: true means sensing has just been started.
		return sensingEnabled;
	}
	
	public SensingState getLastSensingState() {
		// What counts as expired is decided by SensingState; in that case callers get a fresh
		// all-zero state, not the stale one.
		if(lastState.expired()) {
			this.lastState = new SensingState(new RawState(userSettings.usesSIUnits()));
		}
		
		return lastState;
	}
	
	private void startTimingForDuration()
	{
		final Timer timer = new Timer();
		final TimerTask task = new TimerTask() {
			Handler handler = new Handler();
			
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					incrementDuration();
				}
			};
			
			@Override
			public void run() {
				handler.post(runnable);
			}
		};
		
		this.timer.start(timer, task, new Runnable(){
			@Override
			public void run() {
				// The first increment comes one full minute after the fix. For example, 150 s
				// after the fix duration is 2.
				timer.scheduleAtFixedRate(task, 60000l, 60000l);
			}
		});
	}
	
	protected synchronized void incrementDuration() {
		duration++;
	}
	
	private void resetRaceData() {
		// Locks the same monitor that resetTimer's synchronized start and cancel use, so a reset
		// cannot interleave with scheduling a new reset.
		synchronized(this.resetTimer) {
			resetTimer.cancel();
			
			this.duration = 0;
			this.lastState = new SensingState(new RawState(userSettings.usesSIUnits()));
			this.race = null;
			this.gpsStateMonitor.reset();
			this.accelerometerStateMonitor.reset();
			
			// Both monitors have just been reset, so there is no fix and the snapshot takes the
			// zeroed branch; listeners get duration 0, distance 0 and greatest speed 0.
			onStateRefresh();
		}
	}
	
	private void onStateRefresh() {
		RawState currentRawState = obtainSnapshotOfCurrentRawState();
		
		this.lastState = new SensingState(currentRawState);
		
		for(StateUpdateListener l : this.updateListeners)
			l.refreshState(this.lastState);
	}

	private RawState obtainSnapshotOfCurrentRawState() {
		RawState currentRawState;
		
		// Without a fix, or while the speed has stayed under 1 m/s for over 2 s, the live speed,
		// acceleration and side force are reported as 0; duration, distance and the peak values
		// are kept.
		if (!gpsStateMonitor.hasGpsFix() || !gpsStateMonitor.isOnTheMove()) {
			currentRawState = new RawState(userSettings.usesSIUnits(),
					duration,
					gpsStateMonitor.getDistance(),
					0,
					gpsStateMonitor.getGreatestSpeed(),
					0,
					accelerometerStateMonitor.getGreatestForwardAcceleration(),
					accelerometerStateMonitor.getGreatestDecceleration(),
					0,
					accelerometerStateMonitor.getGreatestLeftsideForce(),
					accelerometerStateMonitor.getGreatestRightsideForce());
		} else {
			currentRawState = new RawState(userSettings.usesSIUnits(),
					duration,
					gpsStateMonitor.getDistance(),
					gpsStateMonitor.getSpeed(),
					gpsStateMonitor.getGreatestSpeed(),
					accelerometerStateMonitor.getAcceleration(),
					accelerometerStateMonitor.getGreatestForwardAcceleration(),
					accelerometerStateMonitor.getGreatestDecceleration(),
					accelerometerStateMonitor.getSideForce(),
					accelerometerStateMonitor.getGreatestLeftsideForce(),
					accelerometerStateMonitor.getGreatestRightsideForce());
		}
		return currentRawState;
	}

	public boolean gpsIsNotEnabled() {
		return gpsStateMonitor.isNotEnabled();
	}

	public boolean isRunning() {
		// False both before any race and after stopRace, so a stopped race still waiting for its
		// reset does not count as running.
		return race != null && !race.hasStopped();
	}

	public boolean hasNotAcquiredGPSFix() {
		return gpsStateMonitor.hasNotAcquiredGPSFix();
	}
	
	public void disallowKeepingLocations() {
		race.disallowKeepingLocations();
		
		// Writes the changed flag straight to the race's database record, then closes the adapter.
		raceAdapter.<RaceAdapter>openG().saveRace(race).close();
	}
	
	public void requestStateUpdates(StateUpdateListener listener) {
		updateListeners.add(listener);
	}
	
	public void addGpsLockListener(GpsLockListener listener) {
		gpsLockListeners.add(listener);
	}
	
	public void unregisterForStateUpdates(StateUpdateListener listener) {
		updateListeners.remove(listener);
	}
	
	public void removeGpsLockListener(GpsLockListener gpsLockListener) {
		gpsLockListeners.remove(gpsLockListener);
	}
	
	/**
	 * Simple util class for managing TimerTasks. Ensures that no 
	 * task continues that may still be active in the background
	 * by canceling them before setting them off.
	 */
	class SynchronizedTimer {
		Timer timer;
		TimerTask task;
		
		/**
		 * Cancels this holder's previous Timer before storing and starting the new one; the
		 * caller's runnable does the real scheduling.
		 */
		synchronized void start(Timer timer, TimerTask task, Runnable actuallyStartTheTask) {
			cancel();
			this.timer = timer;
			this.task = task;
			actuallyStartTheTask.run();
		}
		
		/**
		 * Leaves the fields set; calling Timer.cancel again on an already cancelled Timer does
		 * nothing.
		 */
		synchronized void cancel() {
			if(this.timer != null) {
				this.timer.cancel();
			}
		}
	}
}
