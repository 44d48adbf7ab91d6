/*
 * Turns accelerometer readings into a screen rotation of 0, 90, 180 or 270 degrees and reports
 * changes to one AccelerometerListener. All state is static and shared across the process.
 * isSupported must run first with a non-null context, because it stores the context that
 * startListening reads and caches whether an accelerometer exists. The shared listener computes a
 * tilt angle for each event, buckets it through iLookup, and calls back only when the bucket
 * differs from lastRotation.
 */
package com.gartavik.ScreenCapture.All_Sensor_Detector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class Screen_Rotation {
    private static boolean running_ = false;
    private static SensorManager sensorManager_;
    private static Sensor sensor_;
    /**
     * Starts at 0, so an initial upright reading fires no callback.
     */
    private static int lastRotation;
    private static AccelerometerListener listener_;
    private static Boolean supported_;
    private static Context aContext;
    /**
     * Indexed by orientation/45, which maps 0..359 degrees to eight 45-degree sectors.
     * Neighbouring sectors share a rotation, so each rotation covers 90 degrees centred on its own
     * angle.
     */
    private static final int[] iLookup = {
            0, // [0,  45)
            90, // [45,  90)
            90, // [90, 135)
            180, // [135, 180)
            180, // [180, 225)
            270, // [225, 270)
            270, // [270, 315)
            0, // [315, 360)
    };

    public static boolean isListening() { return running_; }

    public static void stopListening() {
        running_ = false;
        try {
            if (sensorManager_ != null && sensorEventListener != null) {
                sensorManager_.unregisterListener(sensorEventListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isSupported(Context context) {
        aContext = context;
        if (supported_ == null) {
            if (aContext!= null) {
                sensorManager_ = (SensorManager) aContext.
                        getSystemService(Context.SENSOR_SERVICE);
                List<Sensor> sensors = sensorManager_.getSensorList(
                        Sensor.TYPE_ACCELEROMETER);

                supported_ = sensors.size() > 0;
            } else {
                supported_ = Boolean.FALSE;
            }
        }
        return supported_;
    }

    public static void startListening(AccelerometerListener orientationListener) {
        sensorManager_ = (SensorManager) aContext.
                getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> sensors = sensorManager_.getSensorList(
                Sensor.TYPE_ACCELEROMETER);

        if (sensors.size() > 0) {
            sensor_ = sensors.get(0);
            running_ = sensorManager_.registerListener(
                    sensorEventListener, sensor_,
                    SensorManager.SENSOR_DELAY_NORMAL);
            listener_ = orientationListener;
        }
    }

    public static void destroy(){
        sensorManager_=null;
        sensor_=null;
    }

    private static SensorEventListener sensorEventListener =
            new SensorEventListener() {
                private static final int ORIENTATION_UNKNOWN = -1;
                // Last raw angle seen, or ORIENTATION_UNKNOWN; an event with an unchanged angle
                // skips the lookup.
                private int mOrientation = ORIENTATION_UNKNOWN;
                @Override
                public void onSensorChanged(SensorEvent event) {
                    float[] vals = event.values;
                    int iNewOrientation = ORIENTATION_UNKNOWN;
                    int orientation = ORIENTATION_UNKNOWN;

                    float X = -vals[0];
                    float Y = -vals[1];
                    float Z = -vals[2];
                    float magnitude = X * X + Y * Y;

                    // Only compute an angle when the device is not lying too flat
                    if (magnitude * 4 >= Z * Z) {
                        float OneEightyOverPi = 57.29577957855f;
                        // The atan2 result in radians is scaled to degrees. Held upright, values
                        // (0, 9.8, 0) give X=0, Y=-9.8, angle 90 and orientation 0. Lying on its
                        // side, (9.8, 0, 0) gives angle 180 and orientation -90, which the loop
                        // below wraps to 270.
                        float angle = (float)Math.atan2(-Y, X) * OneEightyOverPi;
                        orientation = 90 - Math.round(angle);
                        while (orientation >= 360) {
                            orientation -= 360;
                        }
                        while (orientation < 0) {
                            orientation += 360;
                        }
                    }
                    if (orientation != mOrientation) {
                        mOrientation = orientation;
                        if (mOrientation!=ORIENTATION_UNKNOWN){
                            // Orientation 100 gives index 2 and rotation 90.
                            iNewOrientation=iLookup[mOrientation/45];
                            if (lastRotation != iNewOrientation) {
                                if(listener_!=null){
                                    lastRotation = iNewOrientation;
                                    listener_.onOrientationChanged(lastRotation);
                                }
                            }
                            // Updated even when no listener is set, so a listener added later
                            // hears only of the next change.
                            lastRotation=iNewOrientation;
                        }
                    }
                }
                public void onAccuracyChanged(Sensor sensor, int i) {
                }
            };

    public interface AccelerometerListener {
        void onOrientationChanged(int degree);
    }
}
