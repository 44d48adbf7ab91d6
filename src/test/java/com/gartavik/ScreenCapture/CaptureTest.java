/*
 * Covers the capture path from gesture to saved file. Each test switches the service on through
 * preferences and starts it. Proximity covers are then sent, and the results are read back from
 * the mirrored surface, the Pictures folder, the posted notification, and the activity queue,
 * which shows whether consent was asked for. Further tests check the count dialog's effect on a
 * running service and the screen-off and screen-on broadcasts.
 */
package com.gartavik.ScreenCapture;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.NumberPicker;

import com.gartavik.ScreenCapture.Others.Shared_preference;
import com.gartavik.ScreenCapture.Preference_Fragment.MyPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CaptureTest extends AppTest {

    @Test
    public void twoCoversSaveTheScreenAndPostTheCaptureNotification() throws Exception {
        prefs("on_off", true);
        // With a count of 2, the first cover only counts and the second one captures.
        prefs("count", 2);
        keepConsent();
        startService();
        cover();
        // After one cover of two no virtual display exists yet.
        assertNull(ShadowMirror.surface);
        cover();
        // The completed gesture is expected to vibrate for 200 ms before the frame is taken.
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Notification captured = showFrame(Color.rgb(200, 30, 60));

        File[] saved = screenshots();
        assertEquals(1, saved.length);
        byte[] png = Files.readAllBytes(saved[0].toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The centre pixel of the decoded PNG must match the colour drawn into the mirrored
        // surface.
        assertEquals(Color.rgb(200, 30, 60), picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        assertEquals("Screenshot Captured", captured.extras.getString(Notification.EXTRA_TITLE));
        // Three actions, which ReceiversTest taps in the order show, share, delete.
        assertEquals(3, captured.actions.length);
        assertEquals(Notification.PRIORITY_HIGH, captured.priority);
        assertNotNull(captured.fullScreenIntent);

        // Heads-up off: the next capture's notification has the default priority.
        prefs("headsup_noti", false);
        // The count is still 2, so two more covers are needed for this capture.
        cover();
        cover();
        captured = showFrame(Color.BLUE);
        assertEquals(Notification.PRIORITY_DEFAULT, captured.priority);
        assertNull(captured.fullScreenIntent);
    }

    @Test
    public void aScreenshotThatCannotBeWrittenIsReportedAndNotNotified() throws Exception {
        prefs("on_off", true);
        keepConsent();
        startService();
        // A file takes the folder's place, so the screenshot cannot be written.
        screenshotFolder().getParentFile().mkdirs();
        // A plain file at the folder's path keeps the folder from being made.
        screenshotFolder().createNewFile();
        cover();
        // A failed write posts no capture notification, so showFrame returns null.
        assertNull(showFrame(Color.RED));
        assertEquals("ERROR_CODE_KNOWN_ERROR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coversCountOnlyWithinTheWindowAndWithoutConsentTheAppAsksForIt() {
        prefs("on_off", true);
        prefs("count", 2);
        startService();
        cover();
        // Moving the clock 2300 ms between covers lets the first cover expire, so the second
        // counts as the first again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        cover();
        // Two covers with the wait between them start nothing.
        assertNull(nextActivity());
        cover();
        assertCaptureAsked();
        // Without consent no VirtualDisplay is made, so the surface stays null.
        assertNull(ShadowMirror.surface);
    }

    @Test
    public void theChosenCountReachesTheRunningServiceAndCancelKeepsIt() {
        prefs("on_off", true);
        startService();
        MyPreference screen = openApp();
        click(screen, "count");
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        // The picker offers counts up to 4.
        assertEquals(4, picker.getMaxValue());
        picker.setValue(3);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(3, new Shared_preference(app).get_Proximity_count());
        // The running service now needs three covers, without a restart: after two nothing starts,
        // and the third asks for consent.
        cover();
        cover();
        assertNull(nextActivity());
        cover();
        assertCaptureAsked();

        click(screen, "count");
        dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(1);
        // Cancel discards the picker's value 1 and keeps the stored count of 3.
        dialog.findViewById(R.id.btn_cancle).performClick();
        assertEquals(3, new Shared_preference(app).get_Proximity_count());
    }

    @Test
    public void screenOffStopsTheSensorsAndScreenOnStartsThemAgain() {
        prefs("on_off", true);
        startService();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        cover();
        // While the screen is off a cover starts nothing, and after screen on a single cover
        // reaches the consent request again.
        assertNull(nextActivity());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        cover();
        assertCaptureAsked();
    }
}
