/*
 * Keeps the latest accelerometer values and a rotation-vector orientation for one Activity and
 * hands them to native code. onCreate replaces the static instance, and the static methods forward
 * to it. start looks up the sensor service and default sensors on the UI thread and registers one
 * shared listener. stop unregisters and clears them, while onPause and onResume only unregister
 * and re-register. The listener writes into two arrays that the static getters return and that
 * sendData passes to NuoApplicationJNI. Static calls made before onCreate catch the
 * NullPointerException and yield zeros or false.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class NuoAccelerometerManager {

    private static boolean LOG_ENABLED = true;

    private static NuoAccelerometerManager mSingleton = null;
    private Activity mActivity = null;
    private float[] mAcceleration = new float[] {0.0f, 0.0f, 0.0f};
    private float[] mGyro = new float[] {0.0f, 0.0f, 0.0f};
    private int mSensorDelay = SensorManager.SENSOR_DELAY_GAME;
    private SensorManager mSensorManager;
    private Sensor mAccelSensor;
    private Sensor mGyroSensor;
    private boolean mbRegistered = false;
    /**
     * Reused buffer holding the first four rotation-vector values when an event carries more than
     * four, so no array is allocated for that copy.
     */
    private float[] mTruncatedRotationVector = new float[4];

    /**
     * One listener serves both sensors; it tells them apart by sensor type and ignores accuracy
     * changes.
     */
    private SensorEventListener mSensorsListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mAcceleration[0] = event.values[0];
                mAcceleration[1] = event.values[1];
                mAcceleration[2] = event.values[2];

            } else
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                float[] rotationMatrix = new float[9];

                if (event.values.length > 4) { // Only the first 4 elements are used, so longer vectors are truncated.
                    System.arraycopy(event.values, 0, mTruncatedRotationVector, 0, 4);
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, mTruncatedRotationVector);
                } else {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                }

                // remap depending on the display rotation, to get coordinates relative to the device.
                float[] remappedMatrix = new float[9];
                // ROTATION_90 and ROTATION_270 remap with AXIS_X, AXIS_Y, which keeps the axes as
                // they are, while ROTATION_0 and ROTATION_180 swap X and Y.
                int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedMatrix);
                } else
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_X, remappedMatrix);
                }

                // getOrientation writes azimuth, pitch and roll in radians to indices 0, 1 and 2.
                // mGyro stores them reordered as pitch, roll, azimuth.
                float orientation[] = new float[]{0.0f, 0.0f, 0.0f};
                SensorManager.getOrientation(remappedMatrix, orientation);

                mGyro[0] = orientation[1];
                mGyro[1] = orientation[2];
                mGyro[2] = orientation[0];
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };



    /**
     * Returns the live field array, not a copy, so later sensor events change what the caller
     * holds. With no instance, the NullPointerException yields a fresh zero array.
     */
    public static float[] getAcceleration() {
        try {
            return mSingleton.mAcceleration;
        } catch (NullPointerException e) {
            return new float[] {0.0f, 0.0f, 0.0f};
        }
    }


    public static float[] getGyro() {
        try {
            return mSingleton.mGyro;
        } catch (NullPointerException e) {
            return new float[] {0.0f, 0.0f, 0.0f};
        }
    }


    /**
     * Asks the system service afresh instead of using mSensorManager, so it reports whether the
     * hardware exists even while updates are stopped.
     */
    private boolean internalIsAccelerometerAvailable() {
        SensorManager sm = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = null;
        if (sm != null) {
            sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        return (sm != null && sensor != null);
    }


    /**
     * True once start has found the manager and sensor. It does not look at mbRegistered, so it
     * stays true while paused.
     */
    private boolean internalIsAccelerometerUpdating() {
        return (mSensorManager != null && mAccelSensor != null);
    }

    private boolean internalIsGyroAvailable() {
        SensorManager sm = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = null;
        if (sm != null) {
            sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        return (sm != null && sensor != null);
    }

    private boolean internalIsGyroUpdating() {
        return (mSensorManager != null && mGyroSensor != null);
    }

    /**
     * mbRegistered becomes true if either sensor registers, and a second call returns early. While
     * mSensorManager is null (before start or after stop), nothing is registered.
     */
    private void internalRegisterHardwareListeners() {
        if (mbRegistered) {
            // Already Registered
            return;
        }

        if (mSensorManager != null && internalIsAccelerometerAvailable()) {
            mSensorManager.registerListener(mSensorsListener, mAccelSensor, mSensorDelay);
            mbRegistered = true;
        }
        if (mSensorManager != null && internalIsGyroAvailable()) {
            mSensorManager.registerListener(mSensorsListener, mGyroSensor, mSensorDelay);
            mbRegistered = true;
        }

        if (LOG_ENABLED) {
            if (mbRegistered) {
                NuoLog.log("Registered Accelerometer Hardware Listeners");
            }
        }
    }


    /**
     * Runs on the UI thread, so the manager may still be null right after this returns when called
     * from another thread. The null check makes repeated starts no-ops until stop clears the
     * manager.
     */
    private void internalStart() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSensorManager != null) {
                    // Already Running
                    return;
                }
                mSensorManager = (SensorManager)mActivity.getSystemService(Context.SENSOR_SERVICE);
                if (mSensorManager != null) {
                    mAccelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    mGyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

                    if (LOG_ENABLED) {
                        NuoLog.log("Starting Accelerometer Updates");
                    }

                    internalRegisterHardwareListeners();
                }
            }
        });
    }



    /**
     * Unregistering must come before the fields are nulled, because
     * internalUnregisterHardwareListeners needs mSensorManager to remove the listener.
     */
    private void internalStop() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LOG_ENABLED) {
                    NuoLog.log("Stopping Accelerometer Updates");
                }

                internalUnregisterHardwareListeners();

                mSensorManager = null;
                mAccelSensor = null;
                mGyroSensor = null;
            }
        });
    }



    /**
     * unregisterListener with only the listener removes it from every sensor, so one call covers
     * both the accelerometer and the rotation vector.
     */
    private void internalUnregisterHardwareListeners() {
        if (!mbRegistered) {
            // Already Unregistered
            return;
        }

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorsListener);
        }
        // Cleared even when the manager is already null, so a later register call is not blocked
        // by a stale flag.
        mbRegistered = false;

        if (LOG_ENABLED) {
            NuoLog.log("Unregistered Accelerometer Hardware Listeners");
        }
    }



    public static boolean isAccelerometerAvailable() {
        boolean bReturn = false;
        try {
            bReturn = mSingleton.internalIsAccelerometerAvailable();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return bReturn;
    }


    public static boolean isAccelerometerUpdating() {
        boolean bReturn = false;
        try {
            bReturn = mSingleton.internalIsAccelerometerUpdating();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return bReturn;
    }

    public static boolean isGyroAvailable() {
        boolean bReturn = false;
        try {
            bReturn = mSingleton.internalIsGyroAvailable();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return bReturn;
    }

    public static boolean isGyroUpdating() {
        boolean bReturn = false;
        try {
            bReturn = mSingleton.internalIsGyroUpdating();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return bReturn;
    }



    /**
     * Each game activity takes over, so a recreated game does not work through the destroyed one.
     */
    public static void onCreate(Activity activity) {
        // The new instance starts with zeroed arrays and no sensor manager, so start must be
        // called again before any data arrives.
        mSingleton = new NuoAccelerometerManager(activity);
    }

    /**
     * Keeps mSensorManager and both sensors, so onResume can register them again. After stop,
     * onResume registers nothing.
     */
    public static void onPause() {
        NuoAccelerometerManager.unregisterHardwareListeners();
    }

    public static void onResume() {
        NuoAccelerometerManager.registerHardwareListeners();
    }

    public static void registerHardwareListeners() {
        try {
            mSingleton.internalRegisterHardwareListeners();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only when start found the manager and at least one sensor. Acceleration goes as x, y,
     * z, followed by mGyro in its pitch, roll, azimuth order.
     */
    public static void sendData() {
        if (isAccelerometerUpdating() || isGyroUpdating()) {
            float[] acceleration = NuoAccelerometerManager.getAcceleration();
            float[] gyro = NuoAccelerometerManager.getGyro();
            NuoApplicationJNI.setAccelerometerData(acceleration[0], acceleration[1], acceleration[2], gyro[0], gyro[1], gyro[2]);
        }
    }

    public static void start() {
        try {
            mSingleton.internalStart();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void stop() {
        try {
            mSingleton.internalStop();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    public static void unregisterHardwareListeners() {
        try {
            mSingleton.internalUnregisterHardwareListeners();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }



    /**
     * Private, so onCreate is the only place an instance is made.
     */
    private NuoAccelerometerManager(Activity activity) {
        mActivity = activity;
    }

}
