/*
 * Turns accelerometer and magnetometer readings into a compass heading and passes it to one
 * callback. start() registers this object for both sensors. onSensorChanged keeps the latest
 * reading of each sensor, and once both exist it builds a rotation matrix, takes the azimuth and
 * reports it if it has moved more than a degree from the last reported value. stop() removes the
 * registrations, and without start() nothing is received.
 */
package com.soltelix.mtpc.unit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the compass heading (degrees from north) from the accelerometer and magnetic field
 * sensors, between start() and stop().
 */
public class MyOrientationListener implements SensorEventListener {

    public interface OnOrientationListener {
        void onOrientationChanged(float heading);
    }

    private Context mContext;
    private SensorManager mSensorManager;
    private OnOrientationListener mOnOrientationListener;
    private float[] mGravity;
    private float[] mGeomagnetic;
    /**
     * This starts at 0, so a first heading within one degree of north is not reported.
     */
    private float mLastHeading;

    public MyOrientationListener(Context context) {
        mContext = context;
    }

    public void setOnOrientationListener(OnOrientationListener listener) {
        mOnOrientationListener = listener;
    }

    public void start() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            Sensor acc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor mag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // A device that lacks either sensor never reports, since both readings are needed.
            if (acc != null) {
                mSensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI);
            }
            if (mag != null) {
                mSensorManager.registerListener(this, mag, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    public void stop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are copied so the stored reading stays as it was when later events
            // arrive.
            mGravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values.clone();
        }
        if (mGravity == null || mGeomagnetic == null) {
            return;
        }
        float[] rotationMatrix = new float[9];
        if (SensorManager.getRotationMatrix(rotationMatrix, null, mGravity, mGeomagnetic)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            // The azimuth is in radians from -π to π, so -90 degrees becomes 270 and 90 stays 90.
            float heading = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
            // Only a turn of more than one degree is reported.
            if (Math.abs(heading - mLastHeading) > 1.0) {
                // The difference is not wrapped, so a move from 359.5 to 0.2 counts as a
                // 359.3-degree change and is reported.
                mLastHeading = heading;
                if (mOnOrientationListener != null) {
                    mOnOrientationListener.onOrientationChanged(heading);
                }
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
