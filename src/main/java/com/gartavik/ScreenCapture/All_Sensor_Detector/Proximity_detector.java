/*
 * Wraps the proximity sensor in static state shared across the process and forwards each "near"
 * reading to one OnDetect callback. isSupported must be called first with a non-null context,
 * because it stores the context that startListening reads and caches whether a proximity sensor
 * exists. startListening registers the shared listener on the first proximity sensor.
 * stopListening unregisters it, and destroy drops the sensor references.
 */
package com.gartavik.ScreenCapture.All_Sensor_Detector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class Proximity_detector {
    private static Sensor proximitySensor;
    private static boolean running = false;
    private static SensorManager sensorManager;
    private static Context mcontext;
    private static OnDetect detect;
    private static Boolean supported;

    public static boolean isListening() { return running; }

    public static void stopListening() {
        running = false;

        try {
            if (sensorManager != null && sensorEventListener != null) {
                sensorManager.unregisterListener(sensorEventListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isSupported(Context context) {
        mcontext = context;
        // Computed once per process; later calls return the cached answer even when given another
        // context.
        if (supported == null) {
            if (mcontext!= null) {
                sensorManager = (SensorManager) mcontext.
                        getSystemService(Context.SENSOR_SERVICE);

                List<Sensor> sensors = sensorManager.getSensorList(
                        Sensor.TYPE_PROXIMITY);
                supported = sensors.size() > 0;
            } else {
                supported = Boolean.FALSE;
            }
        }
        return supported;
    }

    public static void startListening(OnDetect proximityListener) {
        sensorManager = (SensorManager) mcontext.
                getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

        if (sensors.size() > 0) {
            proximitySensor = sensors.get(0);
            // running reflects whether registration succeeded, not just that it was attempted.
            running = sensorManager.registerListener(sensorEventListener,
                    proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            detect=proximityListener;

        }
    }
    /**
     * Call after stopListening, since an event handled after this would read a null
     * proximitySensor.
     */
    public static void destroy() {
        sensorManager=null;
        proximitySensor=null;
    }

    private static SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            if(detect!=null){
                if (event!=null){
                    // A reading below the sensor's maximum range means something is near. Every
                    // such event calls Focus, so repeated near readings give repeated callbacks.
                    if (event.values[0] < proximitySensor.getMaximumRange()) {
                        detect.Focus();
                    }
                }
            }
        }
    };
    public interface OnDetect{
        void Focus ();
    }
}
