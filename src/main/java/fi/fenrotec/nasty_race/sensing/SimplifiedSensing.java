/*
 * Records a drive from GPS and accelerometer data and publishes running and record values to
 * registered listeners. startSensing (directly or through toggle) creates a race record and asks
 * for GPS updates; the first GPS fix seen by the status listener then starts the minute timer,
 * accelerometer listening and the race itself. Location updates yield speed, acceleration from
 * successive speeds, and distance, while accelerometer readings yield side force; both are
 * throttled before being stored through their adapters. Each setter passes its value through the
 * BroadcastingIntermediator and notifies its listener list, raising the matching record when it is
 * beaten.
 */
package fi.fenrotec.nasty_race.sensing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import fi.fenrotec.nasty_race.NastyRaceApplication;
import fi.fenrotec.nasty_race.db.LocationsAdapter;
import fi.fenrotec.nasty_race.db.RaceAdapter;
import fi.fenrotec.nasty_race.db.SensorsAdapter;
import fi.fenrotec.nasty_race.helper.Utilities;
import fi.fenrotec.nasty_race.model.Race;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class SimplifiedSensing implements NastySensing {
/**
 * Tag for most log output here; some calls log under a fixed literal tag instead.
 */
protected final static String TAG = SimplifiedSensing.class.getSimpleName();
    // listenerlists
    private Collection<SpeedChangeListener> speedChangeListeners = new LinkedList<SpeedChangeListener>();
    /**
     * Record lists are notified only when their record is set, which happens when a running value
     * beats it or when resetRaceData sets it back to zero.
     */
    private Collection<SpeedChangeListener> greatestSpeedChangeListeners = new LinkedList<SpeedChangeListener>();
    private Collection<AccelerationChangeListener> accelerationChangeListeners = new LinkedList<AccelerationChangeListener>();
    private Collection<AccelerationChangeListener> deccelerationChangeListeners = new LinkedList<AccelerationChangeListener>();
    private Collection<AccelerationChangeListener> greatestDeccelerationChangeListeners = new LinkedList<AccelerationChangeListener>();
    private Collection<AccelerationChangeListener> greatestAccelerationChangeListeners = new LinkedList<AccelerationChangeListener>();
    private Collection<SideForceChangeListener> sideForceChangeListeners = new LinkedList<SideForceChangeListener>();
    private Collection<SideForceChangeListener> greatestLeftSideForceChangeListeners = new LinkedList<SideForceChangeListener>();
    private Collection<SideForceChangeListener> greatestRightSideForceChangeListeners = new LinkedList<SideForceChangeListener>();
    private Collection<DistanceChangeListener> distanceChangeListeners = new LinkedList<DistanceChangeListener>();
    private Collection<DurationChangeListener> durationChangeListeners = new LinkedList<DurationChangeListener>();

    // sensing values

    private Object sensingEnabledLock = new Object();
    /**
     * Read and written only inside sensingEnabledLock, in startSensing, stopSensing and toggle;
     * toggle uses it to decide whether to stop or start.
     */
    private Boolean sensingEnabled = false;
    /**
     * -1 means no GPS speed has been seen this session: the location listener computes
     * acceleration only when this is at least 0, and getCurrentSpeed reports it as 0.
     */
    private float currentSpeed = -1.0f;
    private double currentAcceleration;
    private double currentSideForce;
    private float greatestSpeed;
    private double greatestAcceleration;
    /**
     * Decceleration values are negative, so this record holds the smallest value seen and starts
     * at 0 after a reset.
     */
    private double greatestDecceleration;
    private double greatestLeftSideForce;
    private double greatestRightSideForce;
    /**
     * Whole metres, built from floored steps between stored locations, as Location.distanceTo
     * returns metres.
     */
    private int distance;
    private int durationInMinutes;

    /**
     * Every setter below passes its value through this before storing or broadcasting it.
     */
    protected BroadcastingIntermediator broadcaster = new BroadcastingIntermediator();

    // Sensors
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Nanosecond timestamp of the last reading that passed the 200 ms throttle.
     */
    private long lastSensorEventTimeStamp = 0;
    private SensorEventListener sensorListener = new SensorEventListener() {

        // Kept across events, and starts at zero. With a steady 9.81 on one axis the estimate is
        // 0.981 after one event and 9.81 × (1 − 0.9^n) after n events, about 8.84 after 22, so
        // early side forces carry leftover gravity.
        private float[] gravity = new float[3];

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            Utilities.logSensorReading(TAG, event);
            long newTimeStamp = event.timestamp;
            // low-pass filter isolating gravity
            gravity[0] = 0.9f * gravity[0] + (1 - 0.9f) * event.values[0];

            gravity[1] = 0.9f * gravity[1] + (1 - 0.9f) * event.values[1];

            gravity[2] = 0.9f * gravity[2] + (1 - 0.9f) * event.values[2];
            Utilities.logValues("Gravity", gravity);

            // Raw reading minus the gravity estimate; it tends to zero while the device is held
            // still.
            float linear_acceleration[] = new float[3];
            linear_acceleration[0] = event.values[0] - gravity[0];
            linear_acceleration[1] = event.values[1] - gravity[1];
            linear_acceleration[2] = event.values[2] - gravity[2];
            Utilities.logValues("LinearAccel", linear_acceleration);

            // throttle the sensor readings stored and evaluated to one per 200 ms; the timestamps
            // are in nanoseconds
            if (newTimeStamp - lastSensorEventTimeStamp > 200 * 1000000L) {
                Log.d("NastyRace", "Storing sensor change");
                ((SensorsAdapter) sensorsAdapter.openG()).create(getCurrentRace(), event.values[0], event.values[1], event.values[2], event.timestamp);
                // pick the axis carrying the side force from the device orientation
                float xForce = Math.abs(gravity[0]);
                float yForce = Math.abs(gravity[1]);
                float zForce = Math.abs(gravity[2]);
                // On a tie between x and y the else branch runs and compares y with z; a tie with
                // z falls to the z branches.
                if (xForce > yForce) {
                    if (xForce > zForce) {
                        // device in landscape
                        if (gravity[0] < 0) {
                            Log.d(TAG, "Landscape, right side facing the ground");
                            setCurrentSideForce(linear_acceleration[1]);
                        } else {
                            Log.d(TAG, "Landscape, left side facing the ground");
                            setCurrentSideForce(-linear_acceleration[1]);
                        }
                    } else {
                        // device facing the either ground or skye
                        if (gravity[2] < 0) {
                            Log.d(TAG, "Device facing the sky");
                            setCurrentSideForce(0);
                        } else {
                            setCurrentSideForce(linear_acceleration[1]);

                            Log.d(TAG, "Device facing the ground");
                        }
                    }
                } else {
                    if (yForce > zForce) {
                        // portrait
                        if (gravity[1] < 0) {
                            Log.d(TAG, "Uhm portrait device wrong way around");
                            setCurrentSideForce(-linear_acceleration[0]);
                        } else {
                            Log.d(TAG, "Portrait mode");
                            setCurrentSideForce(linear_acceleration[0]);
                        }
                    } else {
                        // device facing the either ground or skye
                        if (gravity[2] < 0) {
                            Log.d(TAG, "Device facing the sky");
                            setCurrentSideForce(0);
                        } else {
                            Log.d(TAG, "Device facing the ground");
                            setCurrentSideForce(linear_acceleration[1]);
                        }
                    }
                }
                // Updated only for stored readings, so the 200 ms gap is measured from the last
                // stored one.
                lastSensorEventTimeStamp = newTimeStamp;
            }
        }
    };

    // GPS
    protected boolean hasAcquiredGPSFix = false;
    protected boolean hasGPSFix = false;
    private Location lastLocation;
    /**
     * Elapsed-realtime milliseconds of the latest location, used by the status listener to judge
     * whether the fix is fresh.
     */
    private long lastLocationMillis;
    /**
     * GPS time of the last stored location; 0 at start, so the first location with a fix passes
     * the throttle.
     */
    private long lastStoredLocationChangeMillis;
    private LocationManager locationManager;
    /**
     * GPS time of the speed that the next acceleration is computed against.
     */
    protected long lastSpeedTime;
    private LocationsAdapter locationAdapter;
    private RaceAdapter raceAdapter;
    private SensorsAdapter sensorsAdapter;
    private GpsStatus.Listener gpsListener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {
            // Any event other than the two handled, and a satellite status with no location yet,
            // count as no fix, so a lost fix is reported through the dispatch below.
            boolean newGpsFix = false;
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    newGpsFix = true;
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    if (lastLocation != null) {
                        // A fix counts as held if a location arrived within 3000 ms. Example: last
                        // location at 10,000 ms elapsed, a status at 12,500 keeps the fix, one at
                        // 13,200 loses it.
                        if (SystemClock.elapsedRealtime() - lastLocationMillis < 3000) {
                            newGpsFix = true;
                        } else {
                            newGpsFix = false;
                        }
                    }
                    break;
            }
            // hasAcquiredGPSFix is reset only in resetRaceData, so the timer, the accelerometer and
            // race start are set off once per sensing session, on the first fix.
            if (!hasAcquiredGPSFix && newGpsFix) { // this is the case when we receive the first gps fix
                hasAcquiredGPSFix = true;
                // start sensoring/timing now and not at the
                // press of the btn
                startTimer();
                startAccelerometerSensing();
                getCurrentRace().startRace();
            }
            // dispatch event
            if (newGpsFix != hasGPSFix) {
                hasGPSFix = newGpsFix;
                if (!hasGPSFix) {
                    broadcaster.disableBroadcasting(REASONS.NO_GPS_FIX);
                } else {
                    broadcaster.reasonHasBeenRevoked(REASONS.NO_GPS_FIX);
                }
                for (GpsLockListener gpsLockListener : gpsLockListeners) {
                    gpsLockListener.gpsLockChanged(hasGPSFix);
                }
            }
        }
    };
    private LocationListener locationListener = new LocationListener() {
        // GPS time when speed first dropped to 0.5 or below; 0 means moving.
        private long movementStoppedTime;
        // Last stored location, the start point of the next distance step.
        private Location previousLocation;

        @Override
        public synchronized void onLocationChanged(Location location) {
            long newTimeStamp = location.getTime();
            Log.d("NastyRace", "onLocationChanged accuracy " + location.getAccuracy());
            Log.d("NastyRace", "lat: " + location.getLatitude() + ", lon: " + location.getLongitude() + ", spd: "
                    + location.getSpeed() + ", time: " + location.getTime());
            lastLocation = location;
            lastLocationMillis = SystemClock.elapsedRealtime();
            if (hasGPSFix) {
                // Throttle locations stored to DB
                if (newTimeStamp - lastStoredLocationChangeMillis > 200) {
                    lastStoredLocationChangeMillis = newTimeStamp;
                    if (location.hasSpeed()) {
                        float speed = location.getSpeed();
                        long newTime = location.getTime();
                        // Local copy shadowing the field, taken before setCurrentSpeed replaces it
                        // below.
                        float currentSpeed = SimplifiedSensing.this.currentSpeed;
                        // The first speed after a reset only sets the baseline, as currentSpeed is
                        // still -1; the acceleration uses this raw speed against the stored
                        // previous value.
                        if (currentSpeed >= 0) {
                            double acceleration = MathHelper.calculateAcceleration(currentSpeed, lastSpeedTime, speed,
                                    newTime);
                            Log.d(TAG, "Accel update frequenqy is: " + (newTime - lastSpeedTime) + " ms");
                            setCurrentAcceleration(acceleration);
                        }
                        // Above 0.5 counts as moving and revokes the reason. At or below it for
                        // more than 2000 ms of GPS time disables broadcasting. Example: 0.3 at
                        // 5000 sets the stop time, 0.2 at 6500 does nothing, 0.4 at 7100 disables
                        // (2100 > 2000).
                        if (speed > .5) {
                            broadcaster.reasonHasBeenRevoked(REASONS.SPEED_HAS_BEEN_BELOW_THRESSHOLD_FOR_TOO_LONG);
                            movementStoppedTime = 0;
                        } else {
                            if (movementStoppedTime > 0) {
                                if (newTime - movementStoppedTime > 2000) {
                                    broadcaster
                                            .disableBroadcasting(REASONS.SPEED_HAS_BEEN_BELOW_THRESSHOLD_FOR_TOO_LONG);
                                }
                            } else {
                                movementStoppedTime = newTime;
                            }
                        }
                        // The threshold and acceleration above used the raw speed; only the
                        // running speed gets legitizeSpeed.
                        setCurrentSpeed(MathHelper.legitizeSpeed(speed)); // will be filtered there
                        // Advanced only when the location carries a speed, so the next
                        // acceleration spans the gap since the last one.
                        lastSpeedTime = newTime;
                    }
                    // Distance is measured only between locations that passed the throttle.
                    if (previousLocation != null) {
                        float distanceToPreviousLocation = location.distanceTo(previousLocation);
                        onDistanceChanged(distanceToPreviousLocation);
                    }
                    previousLocation = location;

                    Log.d("NastyRace", "Storing location change");
                    ((LocationsAdapter) locationAdapter.openG()).create(getCurrentRace(), location);
                }
            }
        }

        private synchronized void onDistanceChanged(float distanceTravelledSinceLastCall) {
            // Fractions of a metre are dropped per step, not carried: two 3.7 m steps add 6 m, and
            // steps under 1 m add nothing.
            int distanceTraveled = (int) Math.floor(distanceTravelledSinceLastCall);
            if (distanceTraveled > 0) setDistance(getDistance() + distanceTraveled);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // extras may be null here, and is then logged as null.
            Log.d(TAG, "provider status changed: " + provider + " " + status + " " + extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "provider got enabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "provider got disabled: " + provider);
        }
    };
    /**
     * Guards currentRace in getCurrentRace and setCurrentRace; several methods read currentRace
     * directly.
     */
    private Object editRaceLock = new Object();
    private Race currentRace;
    private List<GpsLockListener> gpsLockListeners;
    private NastyRaceApplication application;
    /**
     * One-shot reset scheduled by toggle after stopping; cancelled if sensing starts again first.
     */
    private Timer resetTimer;
    /**
     * Minute counter, created on the first fix of a session.
     */
    private Timer timer;

    /**
     * Only looks up system services, the default accelerometer and the adapters; nothing is
     * registered until startSensing.
     */
    public SimplifiedSensing(Context context, NastyRaceApplication application) {
        Log.d("NastyRace", "SimplifiedSensing constr");
        this.application = application;
        gpsLockListeners = new ArrayList<GpsLockListener>();
        locationAdapter = new LocationsAdapter(context);
        raceAdapter = new RaceAdapter(context);
        sensorsAdapter = new SensorsAdapter(context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Log.d("NastyRace", "SimplifiedSensing constr done");
    }

    public void addGpsLockListener(GpsLockListener gpsLockListener) {
        gpsLockListeners.add(gpsLockListener);
    }

    public void removeGpsLockListener(GpsLockListener gpsLockListener) {
        gpsLockListeners.remove(gpsLockListener);
    }

    /**
     * Null until the first startSensing. There resetRaceData runs before the new race is set, so
     * its setters see the previous race, or null on the first session.
     */
    protected Race getCurrentRace() {
        synchronized (editRaceLock) {
            return currentRace;
        }
    }

    /**
     * The record is updated before listeners hear the running value, so listeners reading it see
     * the new record.
     */
    protected void onAccelerationChanged(double acceleration) {
        if (acceleration > getGreatestAcceleration()) setGreatestAcceleration(acceleration);
        for (AccelerationChangeListener accelerationChangeListener : accelerationChangeListeners) {
            accelerationChangeListener.accelerationChanged(acceleration);
        }
    }

    /**
     * Values are negative, so a smaller value is a harder decceleration.
     */
    protected void onDeccelerationChanged(double acceleration /* Negative! */) {
        if (acceleration < getGreatestDecceleration()) setGreatestDecceleration(acceleration);
        for (AccelerationChangeListener deccelerationChangeListener : deccelerationChangeListeners) {
            deccelerationChangeListener.accelerationChanged(acceleration);
        }
    }

    /**
     * Unlike the other add methods, this one holds sensingEnabledLock.
     */
    public void addSideForceChangeListener(SideForceChangeListener sideForceChangeListener) {
        synchronized (sensingEnabledLock) {
            sideForceChangeListeners.add(sideForceChangeListener);
        }
    }

    public void addSpeedChangeListener(SpeedChangeListener speedChangeListener) {
        speedChangeListeners.add(speedChangeListener);
    }

    /**
     * Order: clear values, set the flag, watch GPS status, create and save the race, then request
     * locations. Accelerometer and timer wait for the first fix.
     */
    public void startSensing() {
        synchronized (sensingEnabledLock) {
            resetRaceData();
            sensingEnabled = true;
            locationManager.addGpsStatusListener(gpsListener);
            // The adapter is opened for the create and closed right after.
            setCurrentRace(((RaceAdapter) raceAdapter.openG()).create(application.getSelectedCarId(), true));
            raceAdapter.close();
            startLocationSensing();
        }
    }

    /**
     * The first tick comes after 60000 ms, then every 60000 ms; after 3.5 minutes the count is 3.
     * The Handler binds to the thread calling startTimer, so increments run there rather than on
     * the Timer thread.
     */
    private void startTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    setDurationInMinutes(getDurationInMinutes() + 1);
                }
            };

            public void run() {
                handler.post(runnable);
            }
        }, 60000, 60000);
    }

    private void startAccelerometerSensing() {
        // SENSOR_DELAY_UI sets the delivery rate; onSensorChanged throttles further to one stored
        // reading per 200 ms.
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    private void startLocationSensing() {
        // Zero minimum time and distance request every update; throttling happens in the listener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }

    /**
     * Needs a race created by startSensing, as currentRace.stopRace is called unconditionally.
     */
    public void stopSensing() {
        synchronized (sensingEnabledLock) {
            sensingEnabled = false;
            locationManager.removeGpsStatusListener(gpsListener);
            // the timer only exists once a gps fix was acquired
            if (timer != null) {
                timer.cancel();
            }
            sensorManager.unregisterListener(sensorListener);
            locationManager.removeUpdates(locationListener);
            locationAdapter.close();
            sensorsAdapter.close();
            raceAdapter.close();
            // The race is stopped after all listeners are removed and adapters closed.
            currentRace.stopRace();
        }
    }

    private void setCurrentRace(Race newRace) {
        synchronized (editRaceLock) {
            currentRace = newRace;
        }

    }

    /**
     * This also clears hasAcquiredGPSFix, so the next session waits for a fresh first fix before
     * starting the timer and accelerometer.
     */
    private synchronized void resetRaceData() {
        // Listeners get a speed of 0, then the field goes to -1 without notification, so the next
        // GPS speed only serves as the acceleration baseline.
        setCurrentSpeed(0);
        currentSpeed = -1.0f;
        // Records are reset through their setters so record listeners see zero; acceleration 0
        // takes the onAccelerationChanged path, since only negatives count as decceleration.
        setGreatestSpeed(0);
        setCurrentAcceleration(0);
        setGreatestAcceleration(0);
        setGreatestDecceleration(0);
        setCurrentSideForce(0);
        setGreatestLeftSideForce(0);
        setGreatestRightSideForce(0);
        setDistance(0);
        setDurationInMinutes(0);
        hasAcquiredGPSFix = false;
    }

    public void addGreatestLeftSideForceChangeListener(SideForceChangeListener greatestLeftSideForceChangeListener) {
        greatestLeftSideForceChangeListeners.add(greatestLeftSideForceChangeListener);
    }

    public void addGreatestRightSideForceChangeListener(SideForceChangeListener greatestRightSideForceChangeListener) {
        greatestRightSideForceChangeListeners.add(greatestRightSideForceChangeListener);
    }

    public void addGreatestSpeedChangeListener(SpeedChangeListener greatestSpeedChangeListener) {
        greatestSpeedChangeListeners.add(greatestSpeedChangeListener);
    }

    public void addAccelerationChangeListener(AccelerationChangeListener accelerationChangeListener) {
        accelerationChangeListeners.add(accelerationChangeListener);
    }

    public void addDeccelerationChangeListener(AccelerationChangeListener deccelerationChangeListener) {
        deccelerationChangeListeners.add(deccelerationChangeListener);
    }

    public void addGreatestAccelerationChangeListener(AccelerationChangeListener greatestAccelerationChangeListener) {
        greatestAccelerationChangeListeners.add(greatestAccelerationChangeListener);
    }

    public void addGreatestDeccelerationChangeListener(
            AccelerationChangeListener greatestDeccelerationChangeListener) {
        greatestDeccelerationChangeListeners.add(greatestDeccelerationChangeListener);
    }

    @Override
    public boolean toggle() {
        synchronized (sensingEnabledLock) {
            boolean result;
            if (sensingEnabled) {
                stopSensing();
                // Handler bound to the thread calling toggle, so the delayed reset runs on that
                // thread.
                final Handler handler = new Handler();
                TimerTask runnable = new TimerTask() {

                    @Override
                    public void run() {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                resetRaceData();
                            }
                        });
                        // The one-shot timer's thread ends once the reset is posted.
                        Timer timer = resetTimer;
                        if (timer != null)
                            timer.cancel();
                    }
                };
                // The reset runs 60 s after stopping, so the last figures stay readable for a
                // minute.
                resetTimer = new Timer();
                resetTimer.schedule(runnable, 60 * 1000);
                result = false;
            } else {
                // Cancelling first stops a pending reset from clearing the new session's values;
                // startSensing resets them itself.
                if (resetTimer != null) {
                    resetTimer.cancel();
                    resetTimer = null;
                }

                startSensing();
                result = true;
            }
            return result;
        }
    }

    @Override
    public void addDistanceChangeListener(DistanceChangeListener distanceChangeListener) {
        this.distanceChangeListeners.add(distanceChangeListener);
    }

    @Override
    public void addDurationChangeListener(DurationChangeListener durationChangeListener) {
        this.durationChangeListeners.add(durationChangeListener);
    }

    @Override
    public double getCurrentAcceleration() {
        return currentAcceleration;
    }

    @Override
    public double getCurrentSideForce() {
        return currentSideForce;
    }

    @Override
    public double getGreatestLeftSideForce() {
        return greatestLeftSideForce;
    }

    @Override
    public double getGreatestRightSideForce() {
        return greatestRightSideForce;
    }

    @Override
    public float getCurrentSpeed() {
        // Hides the -1 marker, reporting it as 0.
        return currentSpeed < 0 ? 0 : currentSpeed;
    }

    @Override
    public double getGreatestAcceleration() {
        return greatestAcceleration;
    }

    @Override
    public double getGreatestDecceleration() {
        return greatestDecceleration;
    }

    @Override
    public double getGreatestSpeed() {
        return greatestSpeed;
    }

    @Override
    public void removeAccelerationChangeListener(AccelerationChangeListener accelerationChangeListener) {
        accelerationChangeListeners.remove(accelerationChangeListener);
    }

    @Override
    public void removeGreatestAccelerationChangeListener(
            AccelerationChangeListener greatestAccelerationListener) {
        greatestAccelerationChangeListeners.remove(greatestAccelerationListener);
    }

    @Override
    public void removeGreatestDeccelerationChangeListener(
            AccelerationChangeListener greatestDeccelerationListener) {
        greatestDeccelerationChangeListeners.remove(greatestDeccelerationListener);
    }

    @Override
    public void removeSideForceChangeListener(SideForceChangeListener sideForceChangeListener) {
        sideForceChangeListeners.remove(sideForceChangeListener);
    }

    @Override
    public void removeGreatestLeftSideForceChangeListener(
            SideForceChangeListener greatestSideForceListener) {
        greatestLeftSideForceChangeListeners.remove(greatestSideForceListener);
    }

    @Override
    public void removeGreatestRightSideForceChangeListener(
            SideForceChangeListener greatestSideForceListener) {
        greatestRightSideForceChangeListeners.remove(greatestSideForceListener);
    }

    @Override
    public void removeSpeedChangeListener(SpeedChangeListener speedChangeListener) {
        speedChangeListeners.remove(speedChangeListener);
    }

    @Override
    public void removeGreatestSpeedChangeListener(SpeedChangeListener greatestSpeedChangeListener) {
        greatestSpeedChangeListeners.remove(greatestSpeedChangeListener);
    }

    @Override
    public void removeDistanceChangeListener(DistanceChangeListener distanceChangeListener) {
        this.distanceChangeListeners.remove(distanceChangeListener);
    }

    @Override
    public void removeDurationChangeListener(DurationChangeListener durationChangeListener) {
        this.durationChangeListeners.remove(durationChangeListener);
    }


    @Override
    public int getCurrentDistance() {
        return getDistance();
    }

    @Override
    public int getCurrentDuration() {
        return getDurationInMinutes();
    }

	/*
     * following getters and setters perform filtering and broadcasting of values
	 * change
	 */

    public synchronized void setCurrentSpeed(float currentSpeed) {
        // The filtered value is both stored and broadcast, and only it is compared with the
        // record.
        currentSpeed = broadcaster.filterValues(currentSpeed, getCurrentRace());
        this.currentSpeed = currentSpeed;
        for (SpeedChangeListener speedChangeListener : speedChangeListeners) {
            speedChangeListener.speedChanged(currentSpeed);
        }
        if (currentSpeed > getGreatestSpeed()) setGreatestSpeed(currentSpeed);
    }

    public synchronized void setGreatestSpeed(float greatestSpeed) {
        // The record itself is filtered, and listeners get it through the getter, i.e. the stored
        // filtered value.
        this.greatestSpeed = broadcaster.filterValues(greatestSpeed, getCurrentRace());
        for (SpeedChangeListener greatestSpeedChangeListener : greatestSpeedChangeListeners) {
            greatestSpeedChangeListener.speedChanged(getGreatestSpeed());
        }
    }

    public void setCurrentAcceleration(double currentAcceleration) {
        currentAcceleration = broadcaster.filterValues(currentAcceleration, getCurrentRace());
        this.currentAcceleration = currentAcceleration;
        // The sign picks the path: negatives update the decceleration record and list, zero and
        // positives the acceleration ones.
        if (currentAcceleration < 0)
            onDeccelerationChanged(currentAcceleration);
        else
            onAccelerationChanged(currentAcceleration);
    }

    public void setGreatestAcceleration(double greatestAcceleration) {
        greatestAcceleration = broadcaster.filterValues(greatestAcceleration, getCurrentRace());
        this.greatestAcceleration = greatestAcceleration;
        for (AccelerationChangeListener greatestAccelerationChangeListener : greatestAccelerationChangeListeners) {
            greatestAccelerationChangeListener.accelerationChanged(greatestAcceleration);
        }
    }

    public void setGreatestDecceleration(double greatestDecceleration) {
        greatestDecceleration = broadcaster.filterValues(greatestDecceleration, getCurrentRace());
        this.greatestDecceleration = greatestDecceleration;
        for (AccelerationChangeListener greatestDeccelerationChangeListener : greatestDeccelerationChangeListeners) {
            greatestDeccelerationChangeListener.accelerationChanged(greatestDecceleration);
        }
    }

    public synchronized void setCurrentSideForce(double currentSideForce) {
        currentSideForce = broadcaster.filterValues(currentSideForce, getCurrentRace());
        this.currentSideForce = currentSideForce;
        for (SideForceChangeListener sideForceChangeListener : sideForceChangeListeners) {
            sideForceChangeListener.sideForceChanged(this.currentSideForce);
        }
        // Listeners get the signed value; the record uses its magnitude. Example: -6.2 logs LEFT
        // and, if the left record is 4.0, raises it to 6.2; +3.0 is compared with the right
        // record.
        if (currentSideForce < 0) {
            currentSideForce *= -1;
            if (currentSideForce > 5) Log.d(TAG, "LEFT LEFT LEFT");
            if (currentSideForce > getGreatestLeftSideForce()) setGreatestLeftSideForce(currentSideForce);
        } else {
            if (currentSideForce > 5) Log.d(TAG, "RIGHT RIGHT RIGHT");
            // this.currentSideForce equals the local value here, as it is not negative.
            if (currentSideForce > getGreatestRightSideForce()) setGreatestRightSideForce(this.currentSideForce);
        }
    }

    public void setGreatestLeftSideForce(double greatestSideForce) {
        this.greatestLeftSideForce = broadcaster.filterValues(greatestSideForce, getCurrentRace());
        for (SideForceChangeListener greatestLeftSideForceChangeListener : greatestLeftSideForceChangeListeners) {
            greatestLeftSideForceChangeListener.sideForceChanged(getGreatestLeftSideForce());
        }
    }

    public void setGreatestRightSideForce(double greatestRightSideForce) {
        this.greatestRightSideForce = broadcaster.filterValues(greatestRightSideForce, getCurrentRace());
        for (SideForceChangeListener greatestRightSideForceChangeListener : greatestRightSideForceChangeListeners) {
            greatestRightSideForceChangeListener.sideForceChanged(getGreatestRightSideForce());
        }
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        // The filter gets the old and new totals; the field keeps the unfiltered total while
        // listeners get the filtered one.
        int filteredDistance = broadcaster.filterDistance(this.distance, distance, getCurrentRace());
        this.distance = distance;
        for (DistanceChangeListener distanceChangeListener : distanceChangeListeners) {
            distanceChangeListener.distanceChanged(filteredDistance);
        }
    }

    public int getDurationInMinutes() {
        return durationInMinutes;
    }

    public void setDurationInMinutes(int durationInMinutes) {
        // Unlike distance, the stored duration is the filtered value, and listeners read it back
        // through the getter.
        this.durationInMinutes = broadcaster.filterDuration(this.durationInMinutes, durationInMinutes, getCurrentRace());
        for (DurationChangeListener durationChangeListener : durationChangeListeners) {
            durationChangeListener.durationChanged(getDurationInMinutes());
        }
    }

    @Override
    public boolean gpsIsNotEnabled() {
        // Checks the GPS provider setting, whether or not sensing is running.
        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void disallowKeepingLocations() {
        // Needs a current race; the change is saved through a freshly opened adapter that is
        // closed in the same chain.
        currentRace.disallowKeepingLocations();
        ((RaceAdapter) raceAdapter.openG()).saveRace(currentRace).close();
    }

    @Override
    public boolean isRunning() {
        // False before the first session and again after stopSensing stops the race.
        return currentRace != null && !currentRace.hasStopped();
    }

    @Override
    public boolean hasNotAcquiredGPSFix() {
        // True from startSensing until the first GPS fix of that session.
        return !this.hasAcquiredGPSFix;
    }
}
