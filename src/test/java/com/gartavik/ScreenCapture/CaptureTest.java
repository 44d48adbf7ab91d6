package com.gartavik.ScreenCapture;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.gartavik.ScreenCapture.Activity.MainActivity;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CaptureTest extends AppTest {

    @Test
    public void twoCoversSaveTheScreenAndPostTheCaptureNotification() throws Exception {
        prefs("on_off", true);
        prefs("count", 2);
        keepConsent();
        startService();
        cover();
        assertNull(AppTest.ShadowMirror.surface);
        cover();

        Canvas screen = AppTest.ShadowMirror.surface.lockHardwareCanvas();
        screen.drawColor(Color.rgb(200, 30, 60));
        AppTest.ShadowMirror.surface.unlockCanvasAndPost(screen);
        shadowOf(Looper.getMainLooper()).idle();

        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ProximityScreenshots").listFiles();
        assertEquals(1, saved.length);
        byte[] bytes = java.nio.file.Files.readAllBytes(saved[0].toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(Color.rgb(200, 30, 60), png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
        Notification captured = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(301);
        assertEquals("Screenshot Captured", captured.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, captured.actions.length);
    }
}
