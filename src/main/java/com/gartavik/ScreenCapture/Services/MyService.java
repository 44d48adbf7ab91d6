/*
 * Runs as a sticky foreground service that takes a screenshot when the proximity sensor reports a
 * set number of events in quick succession. Screen-on and screen-off broadcasts add and remove the
 * proximity and rotation listeners, and preference changes arrive through receiver. Call-state and
 * orientation callbacks set flags that Focus checks before it counts an event. When the count
 * reaches total, Take_Screenshot either captures through the shared MediaProjection or opens
 * MainActivity if ScreenshotHelper is not initialized. A capture mirrors the display into an
 * ImageReader, saves one PNG to public Pictures storage and posts a notification with Show, Share
 * and Delete actions; size and metrics, which the capture reads, are filled in onStartCommand.
 */
package com.gartavik.ScreenCapture.Services;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.gartavik.ScreenCapture.Activity.MainActivity;
import com.gartavik.ScreenCapture.All_Sensor_Detector.Proximity_detector;
import com.gartavik.ScreenCapture.All_Sensor_Detector.Screen_Rotation;
import com.gartavik.ScreenCapture.Others.Constants;
import com.gartavik.ScreenCapture.Others.ScreenshotHelper;
import com.gartavik.ScreenCapture.Others.ServiceCheck;
import com.gartavik.ScreenCapture.Others.Shared_preference;
import com.gartavik.ScreenCapture.Preference_Fragment.MyPreference;
import com.gartavik.ScreenCapture.R;
import com.gartavik.ScreenCapture.Reciver.Notification_Action_Receiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyService extends Service implements MyPreference.Onconnect, Proximity_detector.OnDetect, Screen_Rotation.AccelerometerListener {
    /**
     * Mirrors the on/off preference and gates onOrientationChanged and the proximity registration
     * checks.
     */
    private boolean isProximity = false;
    private Handler handler;
    private Runnable runnable, timeoutRunnable;
    /**
     * These flags are static, so every instance in the process shares them; proximityRegis and
     * landscapeRegis hold what isListening reported after startListening, not just that it was
     * called.
     */
    private static boolean is_orientation_reverse_portrait = false;
    private static boolean is_orientation_landscape, proximityRegis, landscapeRegis;
    /**
     * Number of proximity events needed for one capture, loaded from preferences; it stays 1 until
     * a preference is read.
     */
    private static int total = 1;
    /**
     * Events seen in the current detection window; it is cleared by runnable, by rotation, by
     * screen on/off and after each capture.
     */
    private int count_detect = 0;
    /**
     * Last degree from the rotation listener, 0 until the first report; receiver replays it when
     * landscape or pocket mode is switched on.
     */
    private static int lastOrientation = 0;
    /**
     * Filled by getRealSize in onStartCommand, so it holds the full display size, and
     * _takeScreenshot sizes the capture from it.
     */
    Point size;
    DisplayMetrics metrics;
    private Call_State callState;
    /**
     * True from ringing or an outgoing call until the line goes idle; while it is set, Focus
     * ignores proximity events.
     */
    private static boolean call_state = false;
    private Shared_preference preference;
    private boolean isLandscape;
    private boolean isPocket;
    Display display;
    WindowManager wm;
    /**
     * Milliseconds _takeScreenshot waits for a frame before it closes the reader and stops the
     * projection.
     */
    private static final int TIMEOUT = 5000;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // The service is only started, never bound, so any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // the filter is built here.
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(receiver, filter);


        // Set here and again in onStartCommand, and cleared in onDestroy.
        ServiceCheck.isRun = true;

        // Preference changes arrive through receiver(key, value).
        MyPreference.setConnection(this);
        callState = new Call_State();
        preference = new Shared_preference(this);

        // Call tracking starts only when the preference is on and READ_PHONE_STATE is granted;
        // otherwise call_state stays false.
        if (preference.getCall()) {

            if (ActivityCompat.checkSelfPermission(MyService.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)

                ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callState, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Runs on the main looper and carries the window-reset runnable that Focus posts.
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {

            @Override
            public void run() {
                // Ends a detection window: it zeroes the count and drops every pending callback on
                // this handler, including itself.
                count_detect = 0;
                handler.removeCallbacks(runnable);
                handler.removeCallbacksAndMessages(null);


            }
        };


    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Listeners are kept only while the screen is on; Focus also checks the display state
            // itself.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {

                Sensor_register();

            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {

                Sensor_unregister();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (preference == null) {
            preference = new Shared_preference(this);
        }

        // Settings are read again on each start command, so a service recreated by START_STICKY
        // picks up the current values.
        isProximity = preference.getOn_Off();
        isLandscape = preference.getLandscape();
        isPocket = preference.getPocket();


        // Proximity starts at most once (proximityRegis), only when enabled and when the sensor
        // exists, and total is reloaded at the same time.
        if (!proximityRegis && isProximity && Proximity_detector.isSupported(MyService.this)) {
            Proximity_detector.startListening(MyService.this);
            proximityRegis = Proximity_detector.isListening();
            total = preference.get_Proximity_count();
        }


        // The rotation listener is needed only for landscape or pocket mode, and only alongside
        // proximity detection.
        if (!landscapeRegis && isProximity && (isLandscape || isPocket) && Screen_Rotation.isSupported(MyService.this)) {
            Screen_Rotation.startListening(MyService.this);
            landscapeRegis = Screen_Rotation.isListening();

        }




        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        size = new Point();
        display.getRealSize(size);


        ServiceCheck.isRun = true;


        // This runs on each start command, under an id kept apart from the capture notification's.
        startForeground(Constants.NOTIFICATION.ID, create(this).build());


        // The system may recreate the service with a null intent; this method never reads the
        // intent.
        return START_STICKY;
    }


    /**
     * Maps telephony states onto call_state. Incoming call: RINGING sets both flags, answering
     * gives OFFHOOK and leaves call_state true, and IDLE clears both. Outgoing call: IDLE to
     * OFFHOOK with isRinging false sets call_state.
     */
    private class Call_State extends PhoneStateListener {
        private int last_state = TelephonyManager.CALL_STATE_IDLE;
        private boolean isRinging = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // A repeated report of the same state is ignored.
            if (last_state != state) {

                last_state = state;

                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:

                        isRinging = false;
                        call_state = false;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (!isRinging) {
                            call_state = true;

                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        isRinging = true;
                        call_state = true;


                        break;
                }
            }
        }
    }


    /**
     * Counts proximity events toward one capture. With total 3, the first event posts the 2200 ms
     * reset, the second makes 2, and a third inside the window reaches 3 and captures.
     */
    @Override
    public void Focus() {

        // Any event during a call or with every display off resets the count, so partial counts
        // never carry over.
        if (!call_state && isScreenOn(this)) {


            count_detect += 1;

            if (count_detect == total) {

                // In landscape or pocket hold there is no capture: a toast explains why, the
                // window ends, and proximity stops until onOrientationChanged sees a normal
                // orientation and restarts it.
                if (is_orientation_landscape || is_orientation_reverse_portrait) {

                    if (is_orientation_landscape) {
                        toast(getResources().getString(R.string.swt_landscape) + "");
                    } else {
                        toast(getResources().getString(R.string.pocket_notify) + "");
                    }

                    runnable.run();

                    Proximity_detector.stopListening();
                    proximityRegis = false;


                } else {

                    Take_Screenshot();
                }

            } else if (count_detect == 1) {


                // The window opens at the first event. With total 1 this branch is never reached,
                // because the first event already equals total.
                handler.postDelayed(runnable, 2200);

            }
        } else {
            count_detect = 0;
        }
    }


    /**
     * Stores the degree and sets the landscape or pocket flags that Focus uses to block capture.
     */
    @Override
    public void onOrientationChanged(int degree) {
        lastOrientation = degree;


        // Flags change only while proximity detection is enabled and the sensor exists.
        if (isProximity && Proximity_detector.isSupported(this)) {

            // 90 or 270 counts as landscape when that mode is on, 180 counts as pocket when that
            // mode is on, and anything else clears both flags and restarts proximity if a hold had
            // stopped it.
            if (((degree == 90) || lastOrientation == 270) && isLandscape) {
                is_orientation_landscape = true;
                is_orientation_reverse_portrait = false;


            } else if (degree == 180 && isPocket) {
                is_orientation_reverse_portrait = true;
                is_orientation_landscape = false;


            } else {
                is_orientation_reverse_portrait = false;
                is_orientation_landscape = false;


                if (!proximityRegis && Proximity_detector.isSupported(MyService.this)) {
                    Proximity_detector.startListening(MyService.this);
                    proximityRegis = Proximity_detector.isListening();
                }
            }
            // Any rotation cancels a partial count, so events from before and after turning the
            // device don't add up.
            count_detect = 0;
        }
    }


    /**
     * Applies one preference change at once, keyed by its preference key.
     */
    @Override
    public void receiver(String key, boolean value) {

        switch (key) {

            case "on_off":

                isProximity = value;

                // Switching on starts proximity and, if landscape or pocket mode is set, rotation;
                // switching off stops both listeners.
                if (!proximityRegis && isProximity && Proximity_detector.isSupported(MyService.this)) {
                    Proximity_detector.startListening(MyService.this);

                    proximityRegis = Proximity_detector.isListening();
                    total = preference.get_Proximity_count();


                    if (!landscapeRegis && (isLandscape || isPocket) && Screen_Rotation.isSupported(MyService.this)) {
                        Screen_Rotation.startListening(MyService.this);
                        landscapeRegis = Screen_Rotation.isListening();

                    }


                } else if (proximityRegis && !isProximity) {
                    Proximity_detector.stopListening();
                    Screen_Rotation.stopListening();

                    landscapeRegis = false;
                    proximityRegis = false;
                }

                break;

            case "call_detect":
                // Without READ_PHONE_STATE the setting changes nothing here.
                if (ActivityCompat.checkSelfPermission(MyService.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    if (value) {
                        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callState, PhoneStateListener.LISTEN_CALL_STATE);

                    } else {
                        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callState, PhoneStateListener.LISTEN_NONE);
                    }
                }

                break;

            case "count":
                // The new count takes effect from the next event; count_detect is left as it is.
                total = preference.get_Proximity_count();

                break;

            case "landscape_mode":

                isLandscape = value;

                // With proximity running, turning landscape on starts rotation.
                if (proximityRegis && isLandscape && Screen_Rotation.isSupported(MyService.this)) {
                    Screen_Rotation.startListening(MyService.this);
                    landscapeRegis = Screen_Rotation.isListening();
                    // Any nonzero last rotation is replayed, so the landscape flags apply
                    // without waiting for the next sensor report.
                    if (lastOrientation != 0) {
                        onOrientationChanged(lastOrientation);
                    }


                } else if ((lastOrientation == 90 || lastOrientation == 270) && !proximityRegis && Proximity_detector.isSupported(MyService.this)) {
                    is_orientation_reverse_portrait = false;
                    is_orientation_landscape = false;

                    Proximity_detector.startListening(MyService.this);
                    proximityRegis = Proximity_detector.isListening();
                    total = preference.get_Proximity_count();


                }


                // Rotation stops only when neither landscape nor pocket mode still needs it.
                if (!isLandscape && !isPocket) {
                    Screen_Rotation.stopListening();
                    landscapeRegis = false;
                }


                break;


            case "pocket_mode":

                isPocket = value;

                // Mirrors landscape_mode for pocket mode, with 180 degrees as the hold
                // orientation.
                if (proximityRegis && isPocket && Screen_Rotation.isSupported(MyService.this)) {
                    Screen_Rotation.startListening(MyService.this);

                    landscapeRegis = Screen_Rotation.isListening();
                    // Any nonzero last rotation is replayed, so the pocket flags apply
                    // without waiting for the next sensor report.
                    if (lastOrientation != 0) {
                        onOrientationChanged(lastOrientation);
                    }


                } else if (lastOrientation == 180 && !proximityRegis && Proximity_detector.isSupported(MyService.this)) {
                    is_orientation_reverse_portrait = false;
                    is_orientation_landscape = false;

                    Proximity_detector.startListening(MyService.this);
                    proximityRegis = Proximity_detector.isListening();
                    total = preference.get_Proximity_count();


                }


                if (!isLandscape && !isPocket) {
                    Screen_Rotation.stopListening();
                    landscapeRegis = false;
                }


                break;
        }
    }

    @Override
    public void onLowMemory() {

        // Each of these three callbacks sends the same custom broadcast before passing the event
        // to the superclass.
        sendBroadcast(new Intent("com.screen.start_service"));
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        sendBroadcast(new Intent("com.screen.start_service"));
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {

        sendBroadcast(new Intent("com.screen.start_service"));
        super.onTrimMemory(level);
    }


    @Override
    public void onDestroy() {

        // Stops and destroys both sensor helpers and clears their static flags, so a later
        // instance starts them again.
        Proximity_detector.stopListening();
        Proximity_detector.destroy();
        proximityRegis = false;

        Screen_Rotation.stopListening();
        Screen_Rotation.destroy();
        landscapeRegis = false;

        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callState, PhoneStateListener.LISTEN_NONE);


        stopForeground(true);

        ServiceCheck.isRun = false;

        // Running the reset here empties the main handler's queue and the count.
        if (runnable != null) {
            runnable.run();
        }


        vibration_cancel();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }


    /**
     * Vibrates for 200 ms as feedback. When there is no projection yet, MainActivity is opened and
     * no capture happens on this event.
     */
    private void Take_Screenshot() {

        vibration(200);


        if (ScreenshotHelper.isInitialized()) {
            _takeScreenshot();
        } else {
            // NEW_TASK is needed to start an activity from a service context.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        count_detect = 0;

    }


    /**
     * Captures one frame from the projection; nothing happens if ScreenshotHelper returns no
     * projection.
     */
    private void _takeScreenshot() {
        final MediaProjection projection = ScreenshotHelper.getInstance().getMediaProjection();
        if (projection != null) {

            int mWidth = size.x;
            int mHeight = size.y;
            int mDensity = metrics.densityDpi;


            // RGBA_8888 matches the ARGB_8888 bitmap filled below, and maxImages 1 keeps a single
            // frame.
            final ImageReader imageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 1);
            // Handler() binds to the calling thread's looper, so the timeout and the image
            // listener both run there.
            final Handler handler = new Handler();

            int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
            // Mirrors the screen at full real size and density into the reader's surface.
            projection.createVirtualDisplay("screen-mirror", mWidth, mHeight, mDensity, flags, imageReader.getSurface(), null, handler);

            // If no frame arrives within TIMEOUT, the reader is closed and the projection stopped,
            // so the virtual display does not stay alive.
            timeoutRunnable = new Runnable() {
                public void run() {

                    imageReader.setOnImageAvailableListener(null, handler);
                    imageReader.close();
                    projection.stop();

                    Toast.makeText(getApplicationContext(), "Screenshot timeout", Toast.LENGTH_SHORT).show();
                }
            };
            handler.postDelayed(timeoutRunnable, TIMEOUT);

            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {


                    Image image = null;
                    Bitmap bitmap = null, tempBmp = null;
                    String path = "";

                    try {
                        // The toast appears as soon as a frame is available, before it is decoded
                        // or saved.
                        Toast.makeText(getApplicationContext(), "Screenshot Captured", Toast.LENGTH_SHORT).show();


                        image = imageReader.acquireLatestImage();

                        Image.Plane[] planes = image.getPlanes();
                        ByteBuffer buffer = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Rows may be wider than the image. With width 1080, pixelStride 4 and
                        // rowStride 4352, rowPadding is 4352 - 4320 = 32 bytes, or 8 extra pixels
                        // per row.
                        int rowPadding = rowStride - pixelStride * size.x;


                        // The temporary bitmap is as wide as the padded row, 1088 in that example,
                        // so copyPixelsFromBuffer consumes the buffer row for row.
                        tempBmp = Bitmap.createBitmap(size.x + (int) (rowPadding / (float) pixelStride), size.y, Bitmap.Config.ARGB_8888);


                        tempBmp.copyPixelsFromBuffer(buffer);
                        // Crops the padding columns back off, leaving exactly size.x columns.
                        bitmap = Bitmap.createBitmap(tempBmp, 0, 0, size.x, tempBmp.getHeight());

                        path = saveBmpToFile(bitmap);

                    } catch (Throwable t) {
                        // An UnsupportedOperationException is shown as a format error and any
                        // other failure as a general error; no notification follows.
                        t.printStackTrace();
                        if (t instanceof UnsupportedOperationException) {
                            Toast.makeText(getApplicationContext(), "ERROR_CODE_IMAGE_FORMAT_ERROR", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "ERROR_CODE_KNOWN_ERROR", Toast.LENGTH_SHORT).show();
                        }
                    } finally {
                        // Whether or not the save worked, the image, reader, projection and
                        // temporary bitmap are released, so each virtual display yields at most
                        // one capture.
                        if (image != null) {
                            image.close();
                        }
                        imageReader.close();
                        projection.stop();


                        if (tempBmp != null) {
                            tempBmp.recycle();
                        }

                    }


                    // The frame arrived, so the pending timeout is cancelled and cannot close the
                    // reader a second time.
                    if (timeoutRunnable != null) {
                        handler.removeCallbacks(timeoutRunnable);
                        timeoutRunnable = null;
                    }

                    // A notification is shown only when a file was written; an unmounted card
                    // leaves path empty.
                    if (bitmap != null && !path.equals("")) {
                        ShowNotification(path, bitmap);
                    }

                }
            }, handler);

        }


    }


    /**
     * Returns an empty string when external storage is not mounted, and throws when the file
     * cannot be written.
     */
    private String saveBmpToFile(final Bitmap bmp) {
        // Names use a millisecond timestamp, so captures in different milliseconds get different
        // files.
        String fileName = String.format(Locale.getDefault(), "screenshot_%s.png", new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
        String filePath = "";

        if (!isExternalStorageMounted()) {

            Toast.makeText(getApplicationContext(), "Please Mount SD card", Toast.LENGTH_SHORT).show();

        } else {

            // Saves under the public Pictures directory in a ProximityScreenshots subfolder,
            // created on first use.
            File storePath = new File(getPublicExternalStorageBaseDir(Environment.DIRECTORY_PICTURES));

            if (!storePath.exists()) {
                storePath.mkdirs();
            }

            File appFile = new File(storePath, fileName);


            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(appFile.getAbsolutePath());
                // compress reports a failed write, such as a full disk, by returning false.
                if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    throw new IOException("The screenshot could not be written");
                }
                fos.flush();
                fos.close();


                // The media scan is started both through MediaScannerConnection and through the
                // scan broadcast.
                MediaScannerConnection.scanFile(this,
                        new String[]{appFile.getPath()},
                        new String[]{"image/png"}, null);


                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); //Broadcast the Media Scanner Intent to trigger it
                Uri contentUri = Uri.fromFile(appFile); //Get the Uri of the file
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);


            } catch (Exception e) {
                // The caller prints and reports the failure, so no notification points at a
                // missing or broken file.
                try {
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
                // Wrapping the exception lets it reach the catch in the image listener.
                throw new RuntimeException(e);
            }

            // Only reached after a successful write, so a non-empty return always names a file.
            filePath = appFile.getAbsolutePath();
        }
        return filePath;
    }


    private String getPublicExternalStorageBaseDir(String fileType) {
        File sdCard = Environment.getExternalStoragePublicDirectory(fileType);
        // The returned path ends with a separator.
        return sdCard.getAbsolutePath() + "/ProximityScreenshots/";
    }

    private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Posts the capture notification, using the bitmap as large icon and big picture, with actions
     * routed to Notification_Action_Receiver.
     */
    private void ShowNotification(final String path, Bitmap bitmap) {


        Intent notifyIntent = new Intent(getApplicationContext(), Notification_Action_Receiver.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notifyIntent.setAction(Constants.NOTIFICATION.ACTION);
        // The receiver learns which file to act on from this path extra.
        notifyIntent.putExtra("path", path);


        NotificationManager mnotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder nb;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            // On Android O and later the high-importance capture channel is created before the
            // builder uses it; older versions take the plain builder.
            NotificationChannel notificationChannel = new NotificationChannel("channel_id_capture", "Screenshot Captured", NotificationManager.IMPORTANCE_HIGH);
            mnotificationManager.createNotificationChannel(notificationChannel);
            nb = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());

        } else {
            nb = new NotificationCompat.Builder(getApplicationContext());
        }

        nb.setSmallIcon(R.drawable.ic_image_24dp);
        nb.setLargeIcon(bitmap);
        nb.setContentTitle("Screenshot Captured");
        nb.setTicker("Screenshot Captured");
        nb.setChannelId("channel_id_capture");


        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(bitmap);
        nb.setStyle(bigPictureStyle);


        // Every PendingIntent reuses notifyIntent but gets its own request code (SCREENSHOT_SHOW,
        // SCREENSHOT_SHARE, SCREENSHOT_DELETE), so the system keeps three separate intents, each
        // with its own REQUEST_CODE extra. The content intent and the "Show" action both use
        // SCREENSHOT_SHOW and so resolve to the same PendingIntent.
        PendingIntent pendingIntentShow = PendingIntent.getBroadcast
                (getApplicationContext(), Constants.NOTIFICATION.SCREENSHOT_SHOW,
                        notifyIntent.putExtra("REQUEST_CODE", Constants.NOTIFICATION.SCREENSHOT_SHOW),
                        PendingIntent.FLAG_UPDATE_CURRENT);


        nb.addAction(0, "Show", PendingIntent.getBroadcast
                (getApplicationContext(), Constants.NOTIFICATION.SCREENSHOT_SHOW,
                        notifyIntent.putExtra("REQUEST_CODE", Constants.NOTIFICATION.SCREENSHOT_SHOW),
                        PendingIntent.FLAG_UPDATE_CURRENT));


        nb.addAction(0, "Share",
                PendingIntent.getBroadcast
                        (getApplicationContext(), Constants.NOTIFICATION.SCREENSHOT_SHARE,
                                notifyIntent.putExtra("REQUEST_CODE", Constants.NOTIFICATION.SCREENSHOT_SHARE),
                                PendingIntent.FLAG_UPDATE_CURRENT));


        nb.addAction(0, "Delete", PendingIntent.getBroadcast
                (getApplicationContext(), Constants.NOTIFICATION.SCREENSHOT_DELETE,
                        notifyIntent.putExtra("REQUEST_CODE", Constants.NOTIFICATION.SCREENSHOT_DELETE),
                        PendingIntent.FLAG_UPDATE_CURRENT));


        // With heads-up on, high priority plus a full-screen intent makes the notification pop up
        // over the current screen.
        if (preference.getHeadsupNotification()) {
            nb.setPriority(NotificationCompat.PRIORITY_HIGH);
            nb.setFullScreenIntent(pendingIntentShow, true);
            nb.setVibrate(new long[0]);
        } else {
            nb.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }


        nb.setContentIntent(pendingIntentShow);
        // Tapping the body sends the Show intent and dismisses the notification.
        nb.setAutoCancel(true);

        if (mnotificationManager != null) {
            // Clears earlier notifications so only the newest capture is shown under SCREENSHOT_ID.
            mnotificationManager.cancel(Constants.NOTIFICATION.SCREENSHOT_ID);
            mnotificationManager.cancelAll();
        }


        mnotificationManager.notify(Constants.NOTIFICATION.SCREENSHOT_ID, nb.build());

    }


    /**
     * Counts the screen as on when any display, not only the default one, is in a state other than
     * STATE_OFF.
     */
    private boolean isScreenOn(Context context) {
        boolean screenOn = false;
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);


        for (Display display : dm.getDisplays()) {

            if (display.getState() != Display.STATE_OFF) {
                screenOn = true;
                break;
            }
        }
        return screenOn;
    }


    /**
     * Uses VibrationEffect on Android O and later and the duration-only call before that; devices
     * without a vibrator are skipped.
     */
    private void vibration(long dur) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(dur, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(dur);
            }
        }
    }

    /**
     * Cancels any running vibration, used on shutdown.
     */
    private void vibration_cancel() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            v.cancel();
        }
    }


    private void toast(String msg) {
        Toast.makeText(getApplicationContext(), "" + msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Builds the ongoing notification that startForeground needs; tapping it opens MainActivity in
     * a cleared task.
     */
    private NotificationCompat.Builder create(Context context) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(getResources().getString(R.string.noti_sub) + "");

        NotificationCompat.Builder nb;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("channel_id_notify", "Proximity Screenshot", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
            nb = new NotificationCompat.Builder(context, notificationChannel.getId());

        } else {

            nb = new NotificationCompat.Builder(context);

        }

        nb.setSmallIcon(R.mipmap.app_icon);

        nb.setContentTitle(getResources().getString(R.string.noti_title) + "");
        nb.setOngoing(true);
        // setWhen(0) pins the displayed time, so the notification shows no real timestamp.
        nb.setWhen(0);
        nb.setStyle(inboxStyle);
        nb.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        nb.setTicker(getResources().getString(R.string.noti_ticker) + "");
        nb.setChannelId("channel_id_notify");


        return nb;

    }


    /**
     * Reads the preferences directly, not the cached fields, and skips any listener that is
     * already registered.
     */
    private void Sensor_register() {

        if (!proximityRegis && preference.getOn_Off() && Proximity_detector.isSupported(MyService.this)) {
            Proximity_detector.startListening(MyService.this);
            proximityRegis = Proximity_detector.isListening();
        }
        if (!landscapeRegis && (preference.getLandscape() || preference.getPocket()) && Screen_Rotation.isSupported(MyService.this)) {
            Screen_Rotation.startListening(MyService.this);
            landscapeRegis = Screen_Rotation.isListening();

        }
        count_detect = 0;


    }


    /**
     * Releases listeners only when their settings say they were enabled; the count restarts in
     * both directions.
     */
    private void Sensor_unregister() {

        if (proximityRegis && preference.getOn_Off()) {
            Proximity_detector.stopListening();
            proximityRegis = false;
        }
        if (landscapeRegis && (preference.getLandscape() || preference.getPocket())) {
            Screen_Rotation.stopListening();
            landscapeRegis = false;
        }
        count_detect = 0;


    }

}
