/*
 * Receives push messages and, when a message carries a notification with a non-empty title and
 * body, posts a local notification that opens MainActivity. onMessageReceived takes the text and
 * an optional "package" data value and builds the tap intent. It then hands off to
 * showSmallNotification, which creates the channel on Android O and later and posts under one
 * fixed ID.
 */
package com.gartavik.ScreenCapture.NotificationManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gartavik.ScreenCapture.Activity.MainActivity;
import com.gartavik.ScreenCapture.Others.Constants;
import com.gartavik.ScreenCapture.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String s) {
        // The new registration token is only logged; nothing here stores or sends it.
        Log.e(TAG, "Reg: " + s);
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        // A message without a notification part, or with an empty title or body, is skipped
        // entirely, including the super call.
        if (remoteMessage.getNotification() != null && !TextUtils.isEmpty(remoteMessage.getNotification().getTitle()) && !TextUtils.isEmpty(remoteMessage.getNotification().getBody())) {

            try {
                String title = remoteMessage.getNotification().getTitle();
                String message = remoteMessage.getNotification().getBody();
                String package_name = "";
                // A missing "package" key yields null from the map, and the check below treats
                // null like an empty string.
                if (remoteMessage.getData().size() > 0) {
                    package_name = remoteMessage.getData().get("package");
                }
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (package_name!=null && !package_name.isEmpty()){
                    mainIntent.putExtra("package", package_name);
                }
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
                // message replaces the extras of the previous one.
                PendingIntent mainpendingIntent = PendingIntent.getActivity(this, 0,
                        mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        this, getResources().getString(R.string.default_notification_channel_id));
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                showSmallNotification(this, mBuilder, R.mipmap.app_icon, title, message, mainpendingIntent, sound);
            } catch (Exception e) {
                // Any failure while building or posting is logged and that message shows nothing.
                Log.e(TAG, "Exception " + e.toString());
            }
            super.onMessageReceived(remoteMessage);
        }
    }

    private void showSmallNotification(Context mContext, NotificationCompat.Builder mBuilder, int icon, String title, String message, PendingIntent resultPendingIntent, Uri alarmSound) {

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(message);
        // From Android O a notification needs a channel, so one is created with the configured ID
        // before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = mContext.getString(R.string.default_notification_channel_id);
            // The channel's user-visible name is taken from the current message title.
            NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId(channelId);
        }

        Notification notification = mBuilder.setSmallIcon(icon).setTicker(title).setWhen(0)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSound(alarmSound)
                .setStyle(inboxStyle)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), icon))
                .setContentText(message).build();
        // With a fixed ID, a newer push notification replaces the one already shown instead of
        // stacking.
        mNotificationManager.notify(Constants.NOTIFICATION.FIREBASE_NOTI_ID, notification);
    }
}
