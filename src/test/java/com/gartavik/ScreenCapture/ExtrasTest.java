/*
 * Checks the features around capture. These are a Firebase push that leads to a store page, the
 * About, rate and report-error entries, the tutorial activity, and the interstitial ad. The ad
 * classes are instrumented and shadowed so loads are only counted and never reach a network. Push
 * messages are built as bundles and fed to the messaging service directly. Outgoing intents are
 * read from the started-activity queue.
 */
package com.gartavik.ScreenCapture;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.TextView;

import com.gartavik.ScreenCapture.Activity.Animation_activity;
import com.gartavik.ScreenCapture.Activity.MainActivity;
import com.gartavik.ScreenCapture.NotificationManager.MyFirebaseMessagingService;
import com.gartavik.ScreenCapture.Others.Shared_preference;
import com.gartavik.ScreenCapture.Preference_Fragment.MyPreference;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric applies shadows only to instrumented classes, so the ads package must be listed for
 * NoAdServer to replace InterstitialAd.
 */
@Config(instrumentedPackages = "com.google.android.gms.ads", shadows = ExtrasTest.NoAdServer.class)
public class ExtrasTest extends AppTest {

    /** The ad server's part: it never has an ad, and counts the requests. */
    @Implements(InterstitialAd.class)
    public static class NoAdServer {
        /**
         * Static, so it persists across tests. The ad test sets it to 0 before it counts.
         */
        static int requests;

        @Implementation
        protected void loadAd(AdRequest request) {
            requests++;
        }

        @Implementation
        protected boolean isLoaded() {
            // Always reporting no ad means the app never reaches the point of showing one.
            return false;
        }
    }

    private static Bundle push(String title, String body) {
        // Title and body travel as notification keys, and the target package as a data extra that
        // MainActivity reads as "package".
        Bundle message = new Bundle();
        message.putString("from", "sender");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", title);
        message.putString("gcm.n.body", body);
        message.putString("package", "com.example.store");
        return message;
    }

    @Test
    public void aPushWithTitleAndBodyPostsANotificationThatOpensTheNamedStorePage() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(new RemoteMessage(push("News", "")));
        // A message with an empty body posts no notification.
        assertNull(shadowOf(notifications).getNotification(201));

        service.onMessageReceived(new RemoteMessage(push("News", "A new version")));
        Notification posted = shadowOf(notifications).getNotification(201);
        assertEquals(app.getString(R.string.default_notification_channel_id), posted.getChannelId());
        // Firing the content intent starts MainActivity with the message's package extra still on
        // the intent.
        posted.contentIntent.send();
        Intent open = nextActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, open).setup();
        // Because of that extra, MainActivity's onCreate calls play_store_market. Activity checks
        // are off by default, so the market URI starts without throwing.
        assertEquals("market://details?id=com.example.store", nextActivity().getDataString());
    }

    @Test
    public void aboutRateAndReportErrorOpenMailAndTheStore() {
        MyPreference screen = openApp();
        click(screen, "about");
        ShadowDialog.getLatestDialog().findViewById(R.id.gmail).performClick();
        // The started intent is a chooser, and the mail intent sits inside it as EXTRA_INTENT.
        Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@mail.example", mail.getDataString());

        // No store app: the About dialog's store button falls back to the web page.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        click(screen, "about");
        ShadowDialog.getLatestDialog().findViewById(R.id.play).performClick();
        assertEquals(web.getDataString(), nextActivity().getDataString());
        // Checks go off again so the rate entry's market URI can start.
        shadowOf(app).checkActivities(false);

        click(screen, "rate");
        assertEquals("market://details?id=" + app.getPackageName(), nextActivity().getDataString());
        click(screen, "error");
        assertEquals(Intent.ACTION_CHOOSER, nextActivity().getAction());
    }

    @Test
    public void theTutorialAnimatesHintsTheCountAndRemembersDontShowAgain() {
        prefs("count", 2);
        Animation_activity tutorial = Robolectric.buildActivity(Animation_activity.class).setup().get();
        // The tutorial starts its frame animation as soon as it is set up.
        assertTrue(((AnimationDrawable) tutorial.findViewById(R.id.imageView).getBackground()).isRunning());
        assertEquals("Tap 2 times on proximity sensor to take a screenshot", ((TextView) tutorial.findViewById(R.id.tv_gif)).getText().toString());
        // Ticking "don't show again" is expected to store true at once, before OK is pressed.
        tutorial.findViewById(R.id.ch_show).performClick();
        assertTrue(new Shared_preference(app).getCheck());
        tutorial.findViewById(R.id.btn_ok).performClick();
        assertTrue(tutorial.isFinishing());

        prefs("count", 1);
        tutorial = Robolectric.buildActivity(Animation_activity.class).setup().get();
        // A count of 1 reads "once" instead of "1 times".
        assertEquals("Tap once on proximity sensor to take a screenshot", ((TextView) tutorial.findViewById(R.id.tv_gif)).getText().toString());
    }

    @Test
    public void theInterstitialLoadsOnStartAndAgainAfterASettingChange() {
        // Reset because the counter is static and other tests in the class also open the app.
        NoAdServer.requests = 0;
        MyPreference screen = openApp();
        // The private ad field is read by reflection to check the unit id it was given.
        InterstitialAd ad = ReflectionHelpers.getField(screen, "mInterstitialAd");
        assertEquals(app.getString(R.string.google_ins_ad), ad.getAdUnitId());
        assertEquals(1, NoAdServer.requests);
        click(screen, "pocket_mode");
        // Toggling pocket_mode requests a second ad.
        assertEquals(2, NoAdServer.requests);
    }
}
