/*
 * Tests the broadcast side of the app. One test taps each action of the capture notification, one
 * sends an unknown action to the receiver, and one checks when MyService is started again. Actions
 * are fired through their PendingIntents, and outcomes are read from the started-activity and
 * started-service queues, the saved file, and the media scanner's record.
 */
package com.gartavik.ScreenCapture;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.gartavik.ScreenCapture.Reciver.Notification_Action_Receiver;
import com.gartavik.ScreenCapture.Services.MyService;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiversTest extends AppTest {

    private Intent tap(Notification.Action action) throws Exception {
        // Sends the action's PendingIntent and idles, so the receiver has acted before the started
        // activity, or null, is returned.
        action.actionIntent.send();
        idle();
        return nextActivity();
    }

    @Test
    public void theCaptureNotificationShowsSharesAndDeletesTheImage() throws Exception {
        prefs("on_off", true);
        keepConsent();
        startService();
        cover();
        Notification captured = showFrame(Color.GREEN);
        File saved = screenshots()[0];
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Show opens a content URI from the app's FileProvider that ends in the file's name, and
        // cancels the capture notification.
        Intent show = tap(captured.actions[0]);
        assertEquals(Intent.ACTION_VIEW, show.getAction());
        Uri image = show.getData();
        assertEquals(app.getString(R.string.file_provider_authority), image.getAuthority());
        assertEquals(saved.getName(), image.getLastPathSegment());
        assertNull(shadowOf(notifications).getNotification(301));

        Intent share = tap(captured.actions[1]);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share wraps a SEND intent whose stream is that same content URI.
        assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete starts no activity. It removes the file and passes its path to the media scanner.
        assertNull(tap(captured.actions[2]));
        assertFalse(saved.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));

        // An action the receiver does not handle starts nothing.
        broadcast(new Intent(app, Notification_Action_Receiver.class).setAction("other").putExtra("REQUEST_CODE", 123));
        assertNull(nextActivity());
    }

    @Test
    public void bootAndTheServicesOwnRestartCallStartItOnlyWhenSwitchedOnAndStopped() {
        // on_off has not been set yet, so a boot broadcast starts no service.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        prefs("on_off", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        MyService running = startService();
        // Removing the task while the service runs asks for no restart.
        running.onTaskRemoved(null);
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The system stops the service before its trim-memory broadcast arrives: it comes back.
        running.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // The service is destroyed after the trim-memory signal, so it comes back.
        service.destroy();
        idle();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
