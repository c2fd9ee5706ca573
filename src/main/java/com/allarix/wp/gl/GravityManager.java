/*
 * Turns device tilt into roll and pitch angles in degrees for a single listener. It picks a
 * gravity sensor, or an accelerometer on API 23 and later or when no gravity sensor exists. Each
 * reading is low-pass filtered, remapped to the current display rotation and normalised, and the
 * angles are passed on. start() and stop() register at most once. setOrientation() clears the
 * filter so old axes don't blend into new ones.
 */
package com.allarix.wp.gl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Surface;

import java.util.List;

public class GravityManager implements SensorEventListener {
    GravityListener mGravityListener;
    private SensorManager mSensorManager;
    private Sensor mGravitySensor;

    private boolean mRegistered;
    private int mOrientation;
    private boolean mAccOnly;

    /**
     * Field initialisers run before this body, so the 0.97 set here replaces the declared 0.8.
     */
    public GravityManager(Context c) {
        mGravityListener = null;
        mAccOnly = false;

        // from API 23 on, use the accelerometer only and filter out gravity with a stronger filter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAccOnly = true;
            mFilterAmount = 0.97f;
        }

        mSensorManager = (SensorManager)c.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> gravityList = mSensorManager.getSensorList(Sensor.TYPE_GRAVITY);
        List<Sensor> accList = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // With neither sensor present mGravitySensor stays null, and start() and stop() do
        // nothing.
        if (!gravityList.isEmpty() && !mAccOnly) {
            mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }
        else if (!accList.isEmpty()) {
            mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    public void setListener(GravityListener listener) {
        mGravityListener = listener;
    }

    public void start() {
        if (!mRegistered && mGravitySensor != null) {
            mSensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_FASTEST);
            mRegistered = true;
        }
    }

    public void stop() {
        if (mRegistered && mGravitySensor != null) {
            mSensorManager.unregisterListener(this, mGravitySensor);
            mRegistered = false;
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    float[] mFiltered = new float[3];
    private float mFilterAmount = 0.8f;
    public void onSensorChanged(SensorEvent event) {
        final float[] newValues = event.values;

        for (int i = 0; i < newValues.length; ++i) {
            // Exponential moving average starting from zeros: each reading contributes 0.2 at the
            // 0.8 setting, or 0.03 at 0.97, so output ramps up over the first readings.
            mFiltered[i] = mFilterAmount * mFiltered[i] + (1f - mFilterAmount) * newValues[i];
        }

        float gX, gY, gZ;
        // Maps device axes to screen axes; for ROTATION_90 screen x is the negated device y and
        // screen y is device x.
        if (mOrientation == Surface.ROTATION_90) {
            gX = -mFiltered[1];
            gY = mFiltered[0];
            gZ = mFiltered[2];
        }
        else if (mOrientation == Surface.ROTATION_180) {
            gX = -mFiltered[0];
            gY = -mFiltered[1];
            gZ = mFiltered[2];
        }
        else if (mOrientation == Surface.ROTATION_270) {
            gX = mFiltered[1];
            gY = -mFiltered[0];
            gZ = mFiltered[2];
        }
        else {
            gX = mFiltered[0];
            gY = mFiltered[1];
            gZ = mFiltered[2];
        }

        // Keep the z component positive
        if (gZ < 0) {
            gZ = -gZ;
        }

        // Clamp z to at least 1
        if (gZ < 1) {
            gZ = 1;
        }

        // This yields normalized values
        double g = Math.sqrt((gX*gX) + (gY*gY) + (gZ*gZ));
        if (g != 0) {
            gX = (float) (gX / g);
            gY = (float) (gY / g);
            gZ = (float) (gZ / g);
        }
        float roll = 0;
        if (gZ != 0) {
            roll = (float) (Math.atan2(gX, gZ) * 180 / M_PI);
        }
        // Pitch is the angle of y above the x-z plane, from the length of the x-z part.
        float pitch = (float)Math.sqrt(gX*gX + gZ*gZ);
        if (pitch != 0) {
            pitch = (float) (Math.atan2(gY, pitch) * 180 / M_PI);
        }
        if (mGravityListener != null) {
            mGravityListener.onGravityChanged(roll, pitch);
        }
    }

    /**
     * The filter reset and the zero event happen only when a listener is set.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        if (mGravityListener != null) {
            // reset the filtered values for the new orientation
            for (int i = 0; i < mFiltered.length; ++i) {
                mFiltered[i] = 0;
            }
            mGravityListener.onGravityChanged(0, 0);
        }
    }

    private static final double M_PI = 3.14159265358979323846;

    interface GravityListener {
        public void onGravityChanged(float roll, float pitch);
    }
}
