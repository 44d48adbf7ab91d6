/*
 * Opens the app with no saved preferences and checks the settings screen's defaults: the service
 * switch off, pocket mode and heads-up notifications on, and every other entry present by key.
 */
package com.gartavik.ScreenCapture;

import android.support.v7.preference.SwitchPreferenceCompat;

import com.gartavik.ScreenCapture.Preference_Fragment.MyPreference;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {

    @Test
    public void theLauncherOpensTheSettingsScreen() {
        MyPreference screen = openApp();
        assertFalse(((SwitchPreferenceCompat) screen.findPreference("on_off")).isChecked());
        assertTrue(((SwitchPreferenceCompat) screen.findPreference("pocket_mode")).isChecked());
        assertTrue(((SwitchPreferenceCompat) screen.findPreference("headsup_noti")).isChecked());
        for (String key : new String[]{"count", "landscape_mode", "call_detect", "about", "rate", "error"})
            assertNotNull(key, screen.findPreference(key));
    }
}
