/*
 * Robolectric tests drive the "on_off" switch preference through the capture start flow: storage
 * permission, then a consent screen from the system UI package, then starting MyService. The first
 * test grants everything and checks that the service runs in the foreground and that the animation
 * activity opens, then switches off and checks that the service stops. The second test refuses at
 * each step in turn and checks that the switch ends unchecked every time. Step order matters
 * because each getNext call on a shadow pops that entry from its queue.
 */
package com.gartavik.ScreenCapture;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.gartavik.ScreenCapture.Activity.Animation_activity;
import com.gartavik.ScreenCapture.Others.ScreenshotHelper;
import com.gartavik.ScreenCapture.Others.ServiceCheck;
import com.gartavik.ScreenCapture.Preference_Fragment.MyPreference;
import com.gartavik.ScreenCapture.Services.MyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceSwitchTest extends AppTest {
    /**
     * Permission granted or refused across both tests; the flow never reaches the consent screen
     * without it.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void switchingOnWithConsentStartsTheServiceAndOffStopsIt() {
        // Granting before opening makes the click go straight to the consent screen rather than a
        // permission prompt.
        shadowOf(app).grantPermissions(STORAGE);
        MyPreference screen = openApp();
        SwitchPreferenceCompat onOff = (SwitchPreferenceCompat) screen.findPreference("on_off");
        click(screen, "on_off");
        ShadowActivity.IntentForResult ask = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals("com.android.systemui", ask.intent.getComponent().getPackageName());
        // Delivering RESULT_OK with the consent data back to the activity is what should
        // initialise the helper and start the service.
        shadowOf(main.get()).receiveResult(ask.intent, Activity.RESULT_OK, consent());

        assertTrue(ScreenshotHelper.isInitialized());
        assertTrue(onOff.isChecked());
        assertTrue(screen.findPreference("count").isEnabled());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // Building from the exact started intent gives the service the same extras; startCommand
        // gets flags 0 and start id 1.
        service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        // Proves the service called startForeground, with the notification id it used.
        assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(Animation_activity.class.getName(), nextActivity().getComponent().getClassName());

        click(screen, "on_off");
        assertFalse(onOff.isChecked());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // The static running flag must be cleared by onDestroy, not by the stop request alone.
        assertFalse(ServiceCheck.isRun);
    }

    @Test
    public void everyRefusalPutsTheSwitchBackOff() {
        // No grant here, so the first click must raise the system permission prompt.
        MyPreference screen = openApp();
        SwitchPreferenceCompat onOff = (SwitchPreferenceCompat) screen.findPreference("on_off");
        // First time: the system prompt, refused.
        click(screen, "on_off");
        ShadowActivity.PermissionsRequest prompt = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(STORAGE, prompt.requestedPermissions[0]);
        // The denial is fed back with the prompt's own request code so the activity matches it to
        // this request.
        main.get().onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(onOff.isChecked());

        // With a rationale: Grant / Cancel, cancelled.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        click(screen, "on_off");
        press(Dialog.BUTTON_NEGATIVE);
        assertFalse(onOff.isChecked());

        // Asked before, no rationale: app settings, from which the user comes back without it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        click(screen, "on_off");
        // The positive button here leads to the app details settings screen rather than another
        // prompt.
        press(Dialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // A cancelled return with no data models the user coming back without granting anything.
        shadowOf(main.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(onOff.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        // Storage granted but the screen capture refused: a toast, and consent is not asked again.
        shadowOf(app).grantPermissions(STORAGE);
        click(screen, "on_off");
        ShadowActivity.IntentForResult ask = shadowOf(main.get()).getNextStartedActivityForResult();
        shadowOf(main.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.startnow_permission), ShadowToast.getTextOfLatestToast());
        // Left on record is only the first storage prompt, not a second consent screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main.get()).getNextStartedActivityForResult().intent.getAction());
        assertFalse(onOff.isChecked());
        assertFalse(ScreenshotHelper.isInitialized());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
