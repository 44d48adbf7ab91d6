/*
 * Holds the screen-capture permission result in a singleton shared across the process and turns it
 * into MediaProjection instances. setMediaProjectionIntent stores a copy of the granted result,
 * and getMediaProjection then builds a fresh projection from it. Without a stored result,
 * getMediaProjection drops the singleton and starts MainActivity to ask again. Methods that use
 * the context need an instance created through init.
 */
package com.gartavik.ScreenCapture.Others;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.gartavik.ScreenCapture.Activity.MainActivity;

public class ScreenshotHelper {
    private static ScreenshotHelper _instance = null;
    private MediaProjection projection = null;
    private Context context;
    private boolean isGetUserPermission;
    private Intent mediaProjectionIntent;

    private ScreenshotHelper(Context context) {
        this.context = context;
    }

    private ScreenshotHelper() {

    }
    public static ScreenshotHelper init(Context context) {
        // Replaces any existing instance along with its stored permission result.
        _instance = new ScreenshotHelper(context);
        return _instance;
    }
    public static boolean isInitialized() {
        return (_instance != null && _instance.isGetUserPermission());
    }
    public static ScreenshotHelper getInstance() {
        if (_instance == null)
            _instance = new ScreenshotHelper();
        return _instance;
    }

    private void release() {
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        // Clearing the singleton makes isInitialized false and makes the next getInstance build a
        // new instance without a context.
        _instance = null;
        mediaProjectionIntent = null;
    }
    private boolean isGetUserPermission() { return isGetUserPermission && mediaProjectionIntent != null; }

    private void getUserPermission() {
        if (!isGetUserPermission && mediaProjectionIntent == null) {
            release();
            // NEW_TASK is needed because the context may not be an Activity.
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }
    public MediaProjection getMediaProjection() {

        if (isGetUserPermission && mediaProjectionIntent != null) {
            // The previous projection is stopped first so only one is live. The stored intent is
            // cloned so it stays available for later calls.
            if (projection != null) {
                projection.stop();
                projection = null;
            }
            MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(Activity.RESULT_OK, (Intent) mediaProjectionIntent.clone());
            return projection;
        } else {
            getUserPermission();
            return null;
        }
    }
    public void setMediaProjectionIntent(Intent projectionIntent) {
        mediaProjectionIntent = (Intent) projectionIntent.clone();
        isGetUserPermission = true;
    }
}
