/*
 * Turns accelerometer events into a side force and a forward acceleration and keeps the greatest
 * value seen in each direction. Every event updates a low-pass gravity estimate. When more than
 * 200 ms have passed since the last stored event, the gravity-free reading is mapped onto two axes
 * chosen by orientation, smoothed by a ValueSoftener and compared with the extremes. reset clears
 * all state and also unregisters the listener, so startMonitoring is needed again after it.
 */
package fi.fenrotec.nasty_race.sensing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import fi.fenrotec.nasty_race.helper.Utilities;

public class AccelerometerStateMonitor implements SensorEventListener {
    private static final String TAG = AccelerometerStateMonitor.class.getSimpleName();
    /**
     * 200 ms, in the nanoseconds of SensorEvent.timestamp that it is compared with.
     */
    private static final long MINIMUM_TIME_SINCE_LAST_UPDATE = 200 * 1000000L;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Per-axis gravity estimate. It starts at zero after reset, so early readings count mostly as
     * linear acceleration.
     */
    private float[] gravity;

    private long lastSensorEventTimeStamp;
    private float sideForce;
    private float acceleration;

    /**
     * The left and forward extremes start at zero and only grow positive, and the right and
     * deceleration extremes only grow negative, until reset.
     */
    private float greatestLeftSideForce;
    private float greatestRightSideForce;
    private float greatestForwardAcceleration;
    private float greatestDecceleration;
    private ValueSoftener accelerationValues;
    private ValueSoftener sideForceValues;

    public AccelerometerStateMonitor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        reset();
    }

    public void startMonitoring() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void stopMonitoring() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Utilities.logSensorReading(TAG, event);
        float x;
        float y;
        long newTimeStamp = event.timestamp;

        // Each event moves gravity 10% of the way toward the raw reading. Starting from zero, a
        // steady 9.8 on one axis gives gravity 0.98 and linear acceleration 8.82 on the first
        // event, then 1.862 and 7.938 on the second.
        final float alpha = 0.9f;

        // Low-pass filter isolating the gravity component
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
        Utilities.logValues("Gravity", gravity);

        float[] linear_acceleration = new float[3];
        linear_acceleration[0] = event.values[0] - gravity[0];
        linear_acceleration[1] = event.values[1] - gravity[1];
        linear_acceleration[2] = event.values[2] - gravity[2];
        Utilities.logValues("LinearAccel", linear_acceleration);

        // Gravity is filtered on every event, but forces only on events more than 200 ms after the
        // last stored one. The first event after reset is compared with a stored timestamp of
        // zero.
        if (newTimeStamp - lastSensorEventTimeStamp > MINIMUM_TIME_SINCE_LAST_UPDATE) {

            Log.d("NastyRace", "Storing sensor change");

            // Hook run on stored events only, before the forces update; it does nothing here so
            // that subclasses can override it.
            onAccelerometerUpdated(event);

            float gravityX = Math.abs(gravity[0]);
            float gravityY = Math.abs(gravity[1]);
            float gravityZ = Math.abs(gravity[2]);

            // The axis with the largest absolute gravity shows how the device is held, and its
            // sign picks the direction. X largest means landscape, Y largest means portrait, and
            // otherwise Z dominates and the device lies flat.
            if (gravityX > gravityY) {
                if (gravityX > gravityZ) {
                    // In landscape, side force comes from Y, negated when the left side faces
                    // down, and acceleration comes from Z in both cases.
                    if (gravity[0] < 0) {
                        //Landscape, right side facing the ground
                        x = linear_acceleration[1];
                        y = linear_acceleration[2];
                        Log.d(TAG, "Landscape, right side facing the ground");

                        setCurrentSideForce(x);
                        setCurrentAcceleration(y);
                    } else {
                        //Landscape, left side facing the ground
                        x = -linear_acceleration[1];
                        y = linear_acceleration[2];
                        Log.d(TAG, "Landscape, left side facing the ground");

                        setCurrentSideForce(x);
                        setCurrentAcceleration(y);
                    }
                } else {
                    // Facing up yields zero for both values, and these zeros still enter the
                    // ValueSoftener buffers and pull the averages toward zero; facing down uses X
                    // and Y directly.
                    if (gravity[2] < 0) {
                        Log.d(TAG, "Device facing the sky");
                        setCurrentSideForce(0);
                        setCurrentAcceleration(0);
                    } else {
                        x = linear_acceleration[0];
                        y = linear_acceleration[1];
                        Log.d(TAG, "Device facing the ground");
                        setCurrentSideForce(x);
                        setCurrentAcceleration(y);
                    }
                }
            } else {
                if (gravityY > gravityZ) {
                    // In portrait, acceleration comes from Z and side force from X, negated when
                    // the device is upside down.
                    if (gravity[1] < 0) {
                        Log.d(TAG, "Uhm portrait device wrong way around");

                        x = -linear_acceleration[0];
                        y = linear_acceleration[2];
                        setCurrentSideForce(x);
                        setCurrentAcceleration(y);
                    } else {
                        Log.d(TAG, "Portrait mode");
                        x = linear_acceleration[0];
                        y = linear_acceleration[2];

                        setCurrentSideForce(x);
                        setCurrentAcceleration(y);
                    }
                } else {
                    // Lying flat picks the same axes as the flat branch above, whichever of X
                    // and Y carries more of the little gravity left.
                    if (gravity[2] < 0) {
                        Log.d(TAG, "Device facing the sky");

                        setCurrentSideForce(0);
                        setCurrentAcceleration(0);
                    } else {
                        Log.d(TAG, "Device facing the ground");
                        x = linear_acceleration[0];
                        y = linear_acceleration[1];

                        setCurrentSideForce(x);
                        setCurrentAcceleration(y);
                    }
                }
            }

            lastSensorEventTimeStamp = newTimeStamp;
        }
    }

    /**
     * Stores the raw value, then compares the softened average rather than the raw value with the
     * extremes. Because only one branch runs, a positive average can raise only the left extreme
     * and a negative one only the right.
     */
    private void setCurrentSideForce(float currentSideForce) {
        sideForceValues.add(currentSideForce);
        sideForce = sideForceValues.getSoftenedValue();

        if (sideForce > greatestLeftSideForce) {
            greatestLeftSideForce = sideForce;
        } else if (sideForce < greatestRightSideForce) {
            greatestRightSideForce = sideForce;
        }
    }

    /**
     * Positive softened values can raise the forward extreme and negative ones the deceleration
     * extreme.
     */
    private void setCurrentAcceleration(float currentAcceleration) {
        accelerationValues.add(currentAcceleration);
        acceleration = accelerationValues.getSoftenedValue();

        if (acceleration > greatestForwardAcceleration) {
            greatestForwardAcceleration = acceleration;
        } else if (acceleration < greatestDecceleration) {
            greatestDecceleration = acceleration;
        }
    }

    protected void onAccelerometerUpdated(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "Sensor accuracy changed to: " + accuracy);
    }

    public float getSideForce() {
        return sideForce;
    }

    public float getGreatestLeftsideForce() {
        return greatestLeftSideForce;
    }

    public float getGreatestRightsideForce() {
        return greatestRightSideForce;
    }

    public double getAcceleration() {
        return acceleration;
    }

    public double getGreatestForwardAcceleration() {
        return greatestForwardAcceleration;
    }

    public double getGreatestDecceleration() {
        return greatestDecceleration;
    }

    /**
     * Also unregisters the listener. The new ValueSoftener buffers start as five zeros, so the
     * first few softened values are damped toward zero.
     */
    public void reset() {
        sensorManager.unregisterListener(this);
        
        gravity = new float[3];
        lastSensorEventTimeStamp = 0;
        sideForce = 0;
        greatestLeftSideForce = 0;
        greatestRightSideForce = 0;
        
        sideForceValues = new ValueSoftener();
        accelerationValues = new ValueSoftener();
        acceleration = 0;
        greatestDecceleration = 0;
        greatestForwardAcceleration = 0;
    }

    // Ring buffer of recent values; averages them with the extremes dropped
    class ValueSoftener {
        private float[] values;
        private int cursor = 0;

        public ValueSoftener() {
            values = new float[5];
        }

        /**
         * Fills the five slots in turn; once the cursor reaches the end it wraps to 0, so each add
         * overwrites the oldest value.
         */
        public void add(float value) {
            if (cursor == values.length)
                cursor = 0;

            values[cursor++] = value;
        }

        /**
         * Sums all five slots, subtracts the smallest and the largest, and divides the rest by
         * three. For example, 1, 2, 3, 4, 5 give (15 - 1 - 5) / 3 = 3, and a single 6 among four
         * zeros gives 0.
         */
        public float getSoftenedValue() {
            float softenedValue = 0;
            float minValue = Float.POSITIVE_INFINITY;
            float maxValue = Float.NEGATIVE_INFINITY;

            for (int i = 0; i < values.length; i++) {
                minValue = Math.min(minValue, values[i]);
                maxValue = Math.max(maxValue, values[i]);
                softenedValue += values[i];
            }
            softenedValue -= minValue;
            softenedValue -= maxValue;
            softenedValue /= values.length - 2;

            return softenedValue;
        }

    }
}
