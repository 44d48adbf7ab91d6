/*
 * Tests the modes that suppress the proximity gesture. Landscape mode works by phone pose, pocket
 * mode by being upside down, and call detection by phone call state. Tests start the service, open
 * the settings screen to flip switches, and then feed accelerometer and proximity events. They
 * watch the toasts, which listeners are running, and whether a cover reaches the consent request.
 */
package com.gartavik.ScreenCapture;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.telephony.TelephonyManager;

import com.gartavik.ScreenCapture.All_Sensor_Detector.Proximity_detector;
import com.gartavik.ScreenCapture.All_Sensor_Detector.Screen_Rotation;
import com.gartavik.ScreenCapture.Preference_Fragment.MyPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModesTest extends AppTest {

    @Test
    public void landscapeModeSkipsTheGestureWhileThePhoneIsSideways() {
        prefs("on_off", true);
        // Pocket mode is off, so only the landscape rule can suppress the gesture here.
        prefs("pocket_mode", false);
        startService();
        // The rotation listener runs only once landscape mode has been switched on.
        assertFalse(Screen_Rotation.isListening());
        MyPreference screen = openApp();
        click(screen, "landscape_mode");
        assertTrue(Screen_Rotation.isListening());

        // Gravity along negative x means the phone is sideways. A cover then shows the landscape
        // toast, and the proximity listener stops.
        tilt(-9.8f, 0f);
        cover();
        assertEquals(app.getString(R.string.swt_landscape), ShadowToast.getTextOfLatestToast());
        assertFalse(Proximity_detector.isListening());
        assertNull(nextActivity());
        // Upright again, the proximity listener is back without any other step.
        tilt(0f, 9.8f);
        assertTrue(Proximity_detector.isListening());
        cover();
        assertCaptureAsked();

        click(screen, "landscape_mode");
        assertFalse(Screen_Rotation.isListening());
    }

    @Test
    public void pocketModeSkipsTheGestureWhileThePhoneIsUpsideDown() {
        prefs("on_off", true);
        startService();
        // Negative y means upside down, which triggers the pocket rule with pocket mode at its
        // default of on.
        tilt(0f, -9.8f);
        cover();
        assertEquals(app.getString(R.string.pocket_notify), ShadowToast.getTextOfLatestToast());
        assertFalse(Proximity_detector.isListening());
        assertNull(nextActivity());
        tilt(0f, 9.8f);
        cover();
        assertCaptureAsked();
    }

    @Test
    public void turningLandscapeModeOnUpsideDownKeepsThePocketPose() {
        prefs("on_off", true);
        startService();
        MyPreference screen = openApp();
        // The phone is already upside down when landscape mode is switched on, and the pocket
        // toast must still win.
        tilt(0f, -9.8f);
        click(screen, "landscape_mode");
        cover();
        assertEquals(app.getString(R.string.pocket_notify), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningLandscapeModeOffSidewaysLeavesTheRunningListenerAlone() {
        prefs("on_off", true);
        prefs("landscape_mode", true);
        startService();
        MyPreference screen = openApp();
        tilt(-9.8f, 0f);
        // Switching landscape mode off while sideways must not stop the proximity listener already
        // running.
        click(screen, "landscape_mode");
        assertTrue(Proximity_detector.isListening());
    }

    @Test
    public void callDetectionIgnoresCoversWhileACallRingsOrIsActive() {
        prefs("on_off", true);
        startService();
        MyPreference screen = openApp();
        SwitchPreferenceCompat callDetect = (SwitchPreferenceCompat) screen.findPreference("call_detect");
        click(screen, "call_detect");
        ShadowActivity.PermissionsRequest prompt = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, prompt.requestedPermissions[0]);
        // The test answers the permission prompt itself with a denial, and the switch must stay
        // off.
        main.get().onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(callDetect.isChecked());
        // Discards one started activity so that the next one read is the one the dialog's positive
        // button starts.
        nextActivity();

        // Asked before: granted from the app's settings.
        click(screen, "call_detect");
        // Having been asked once, the app shows a dialog that sends the user to its settings
        // instead of prompting again.
        press(Dialog.BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The result code is RESULT_CANCELED, yet the switch turns on because the permission is
        // now granted.
        shadowOf(main.get()).receiveResult(nextActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(callDetect.isChecked());

        TelephonyManager phone = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        cover();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        // Covers while ringing and while off-hook start nothing. Once the call state is idle, a
        // cover reaches the consent request.
        cover();
        assertNull(nextActivity());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "5551234");
        cover();
        assertCaptureAsked();
    }
}
