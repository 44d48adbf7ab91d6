/*
 * Base class that all app test classes extend. Each test gets fresh app-wide state and a phone
 * with sensors and mounted storage. Helpers then play the user and the hardware. The @Before
 * method clears the static fields the app keeps, so state from one test cannot reach the next, and
 * it registers the proximity sensor and accelerometer. Tests then set preferences, start MyService
 * or open MainActivity, and call cover, tilt, showFrame or broadcast. The helpers idle the main
 * looper, so posted work has run before the assertions.
 */
package com.gartavik.ScreenCapture;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.support.v7.preference.Preference;
import android.view.Display;
import android.view.Surface;

import com.gartavik.ScreenCapture.Activity.MainActivity;
import com.gartavik.ScreenCapture.All_Sensor_Detector.Proximity_detector;
import com.gartavik.ScreenCapture.All_Sensor_Detector.Screen_Rotation;
import com.gartavik.ScreenCapture.Others.ScreenshotHelper;
import com.gartavik.ScreenCapture.Others.ServiceCheck;
import com.gartavik.ScreenCapture.Preference_Fragment.MyPreference;
import com.gartavik.ScreenCapture.Services.MyService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric stands in for the device: each test starts as a new process would, on a phone with a
 * proximity sensor, an accelerometer and mounted storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppTest.ShadowMirror.class, AppTest.DeviceSensors.class, AppTest.DevicePendingIntents.class})
public abstract class AppTest {
    // The controllers stay null until startService or openApp sets them, and stopAll tears down
    // only the ones that were set.
    protected Application app;
    protected Sensor proximity, accelerometer;
    protected ServiceController<MyService> service;
    protected ActivityController<MainActivity> main;

    /** Keeps the Surface that a virtual display mirrors the screen into. */
    @Implements(VirtualDisplay.class)
    public static class ShadowMirror {
        /**
         * The Surface passed to the latest VirtualDisplay. It stays null until a capture creates a
         * display, which is how tests check that no capture began.
         */
        static Surface surface;
        @RealObject VirtualDisplay real;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) {
            ShadowMirror.surface = surface;
            // Runs the real VirtualDisplay constructor with the same arguments, so the display
            // still behaves normally after its surface has been kept.
            Shadow.invokeConstructor(VirtualDisplay.class, real, ReflectionHelpers.ClassParameter.from(DisplayManagerGlobal.class, global),
                    ReflectionHelpers.ClassParameter.from(Display.class, display), ReflectionHelpers.ClassParameter.from(IVirtualDisplayCallback.class, token),
                    ReflectionHelpers.ClassParameter.from(Surface.class, surface));
        }
    }

    /** As on a device, a listener already registered for a sensor is refused a second time. */
    @Implements(SensorManager.class)
    public static class DeviceSensors extends ShadowSensorManager {
        @Override
        @Implementation
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            // The short-circuit returns false without calling the parent for a listener and sensor
            // pair already registered, so a double registration adds no second delivery.
            return !hasListener(listener, sensor) && super.registerListener(listener, sensor, rate);
        }
    }

    /** As on a device, a PendingIntent keeps the Intent as it was when made. */
    @Implements(PendingIntent.class)
    public static class DevicePendingIntents extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            // Copying the Intent means changes the caller makes to its own Intent later do not
            // alter what the PendingIntent will deliver.
            return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
        }
    }

    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        // These app-wide statics persist in the test JVM, so each is reset to its starting value
        // before every test.
        ServiceCheck.isRun = false;
        MyPreference.connect = null;
        ShadowMirror.surface = null;
        ReflectionHelpers.setStaticField(ScreenshotHelper.class, "_instance", null);
        ReflectionHelpers.setStaticField(Proximity_detector.class, "supported", null);
        ReflectionHelpers.setStaticField(Screen_Rotation.class, "supported_", null);
        ReflectionHelpers.setStaticField(Screen_Rotation.class, "lastRotation", 0);
        // The listener object is itself held in a static field, so its orientation field is reset
        // to -1 on that shared instance.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(Screen_Rotation.class, "sensorEventListener"), "mOrientation", -1);
        for (String flag : new String[]{"is_orientation_reverse_portrait", "is_orientation_landscape", "proximityRegis", "landscapeRegis", "call_state"})
            ReflectionHelpers.setStaticField(MyService.class, flag, false);
        ReflectionHelpers.setStaticField(MyService.class, "lastOrientation", 0);
        ReflectionHelpers.setStaticField(MyService.class, "total", 1);

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A proximity reading of 0, the value cover sends, lies below this maximum range of 5.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, Pictures lies under the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Android applies compat change 269849258 (a callback before capturing) from target SDK 34 only.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(269849258L)));
    }

    @After
    public void stopAll() {
        // The service is destroyed only while ServiceCheck.isRun is set, so a test that stopped it
        // itself is not torn down again.
        if (service != null && ServiceCheck.isRun) service.destroy();
        // Steps the activity back down through pause, stop and destroy, the reverse of setup.
        if (main != null) main.pause().stop().destroy();
        Compatibility.clearOverrides();
    }

    protected void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor e = android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit();
        // An Integer value is stored with putInt and anything else is cast to Boolean. Any other
        // type therefore throws ClassCastException, and a null throws when it is unboxed.
        if (value instanceof Integer) e.putInt(key, (Integer) value);
        else e.putBoolean(key, (Boolean) value);
        // commit writes at once, so the app reads the new value as soon as this returns.
        e.commit();
    }

    protected MyService startService() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        return service.get();
    }

    protected MyPreference openApp() {
        // setup carries the activity through to resumed. The fragment read back is the
        // MyPreference that MainActivity put in the content view.
        main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        return (MyPreference) main.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    protected void click(MyPreference screen, String key) {
        Preference p = screen.findPreference(key);
        // performClick is reached by reflection, and idling afterwards lets any dialog or work it
        // posts appear before the caller looks.
        ReflectionHelpers.callInstanceMethod(Preference.class, p, "performClick");
        idle();
    }

    /** Presses a button of the permission dialog on screen. */
    protected void press(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The argument is one of the Dialog BUTTON constants, and the latest dialog must be a
        // support AlertDialog or the cast fails.
        idle();
    }

    /** The consent screen's answer: what Android hands back when the user allows the capture. */
    protected static Intent consent() {
        // The test expects the app to accept any Binder under this extra as consent.
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
    }

    /** Gives consent the way MyPreference keeps it, for tests that start after that step. */
    protected void keepConsent() {
        // Stores consent in the ScreenshotHelper singleton, which newProcess clears before each
        // test.
        ScreenshotHelper.init(app).setMediaProjectionIntent(consent());
    }

    // One proximity event with value 0, the same timestamp each time, delivered to every
    // registered listener.
    protected void cover() {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).setTimestamp(1L).build(), proximity);
    }

    /** Gravity along the phone's x and y axes: (0, 9.8) upright, (-9.8, 0) turned to 90, (0, -9.8) upside down. */
    protected void tilt(float x, float y) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, 0f}).setTimestamp(1L).build(), accelerometer);
    }

    /** Plays the screen's part once a capture has begun: the frame is a single colour. */
    protected Notification showFrame(int color) {
        // Needs a capture already begun, since surface is null until a VirtualDisplay has been
        // made, and this line would then throw NullPointerException.
        Canvas screen = ShadowMirror.surface.lockHardwareCanvas();
        screen.drawColor(color);
        ShadowMirror.surface.unlockCanvasAndPost(screen);
        idle();
        // Returns the notification posted under id 301, or null if none was posted after the
        // frame.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(301);
    }

    protected static java.io.File screenshotFolder() {
        return new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ProximityScreenshots");
    }

    protected static java.io.File[] screenshots() {
        // listFiles returns null when the folder does not exist, so callers that index the result
        // need a saved screenshot first.
        return screenshotFolder().listFiles();
    }

    protected static void idle() {
        // Runs only the tasks already due on the main looper and does not move the clock forward.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /** A capture was attempted without consent: MainActivity opens to ask for it. */
    protected void assertCaptureAsked() {
        // nextActivity removes the activity it returns from the queue, and when nothing was
        // started getComponent throws instead of failing the assertion.
        org.junit.Assert.assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
