/*
 * Launches the app as the home screen would and records its first screen. Robolectric drives
 * MainActivity through its whole setup. The test then reads the preference fragment that
 * MainActivity placed in the content view, prints one line per entry, and draws the window into a
 * bitmap that it saves as PNG.
 */
package com.gartavik.ScreenCapture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.TwoStatePreference;
import android.view.View;

import com.gartavik.ScreenCapture.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, which stands in for the device: the launcher's intent opens
 * MainActivity, the screen is printed and its picture saved to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The launch intent is looked up by package name, so a change of application id must be
        // made here too.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.gartavik.ScreenCapture");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("== " + activity.getTitle());
        // The fragment in android.R.id.content is cast straight to PreferenceFragmentCompat, so
        // any other fragment there makes this throw ClassCastException.
        PreferenceScreen screen = ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            // Only switch-like entries get an on or off mark; all other entries print their title
            // alone.
            String state = p instanceof TwoStatePreference ? (((TwoStatePreference) p).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(p.getTitle() + state + (p.isEnabled() ? "" : " (disabled)") + (p.getSummary() == null ? "" : "  - " + p.getSummary()));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view after setup has laid it out; a width or height
        // of 0 would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/start-screen.png");
    }
}
