/*
 * Handles taps on the screenshot notification's buttons by reading a request code and file path
 * from the broadcast extras, then viewing, sharing or deleting that image. For view and share, the
 * file is exposed through a FileProvider content URI, so another app can open it under a temporary
 * read grant. Each of the three handled codes cancels the app's notifications before it acts. The
 * delete branch also asks the media scanner to rescan the path, so galleries drop the removed
 * image.
 */
package com.gartavik.ScreenCapture.Reciver;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.gartavik.ScreenCapture.Others.Constants;
import com.gartavik.ScreenCapture.R;

import java.io.File;
import java.io.IOException;

public class Notification_Action_Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is used, falling back to the given context if it is null.
        Context mycontext = context.getApplicationContext();
        if (mycontext == null) {
            mycontext = context;
        }
        if(intent == null || intent.getAction() == null){
            return;
        }

        Bundle bundle = intent.getExtras();

        // Only broadcasts carrying the notification action constant and some extras go on;
        // anything else is ignored.
        if (bundle == null ||!Constants.NOTIFICATION.ACTION.equals(intent.getAction())) {
            return;
        }
        // A missing code reads as 0, which reaches the default branch and does nothing, unless a
        // case constant equals 0.
        int REQUEST_CODE = bundle.getInt("REQUEST_CODE", 0);
        // The "path" extra must be present, because a null path makes the File constructor throw
        // before any branch runs.
        File file = new File(bundle.getString("path"));
        // The authority string must match the provider declared for the app, or getUriForFile
        // rejects the file.
        Uri photoURI = FileProvider.getUriForFile(mycontext, mycontext.getString(R.string.file_provider_authority), file);
        NotificationManager manager = (NotificationManager) mycontext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent action_intent = new Intent();
        switch (REQUEST_CODE){
            case Constants.NOTIFICATION.SCREENSHOT_SHOW:
                action_intent.setAction(Intent.ACTION_VIEW);
                // NEW_TASK is needed because a receiver's context has no task of its own to launch
                // an activity into.
                action_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    action_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    action_intent.setDataAndType(photoURI,"image/*");
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(mycontext,""+e.toString(),Toast.LENGTH_SHORT).show();
                }
                finally {
                    // The screenshot notification is cancelled by id, and then every other
                    // notification from the app is cleared too.
                    manager.cancel(Constants.NOTIFICATION.SCREENSHOT_ID);
                    manager.cancelAll();
                    try {
                        // If no app can view images, ActivityNotFoundException is caught and shown
                        // as a toast instead of crashing the receiver.
                        mycontext.startActivity(action_intent);
                    }catch (ActivityNotFoundException e){
                        e.printStackTrace();
                        Toast.makeText(mycontext,""+e.toString(),Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case Constants.NOTIFICATION.SCREENSHOT_SHARE:
                action_intent.setAction(Intent.ACTION_SEND);
                action_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    action_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    action_intent.setType("image/*");
                    action_intent.putExtra(Intent.EXTRA_STREAM,photoURI);
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(mycontext,""+e.toString(),Toast.LENGTH_SHORT).show();
                }
                finally {
                    manager.cancel(Constants.NOTIFICATION.SCREENSHOT_ID);
                    manager.cancelAll();
                    // The chooser gets the flags as well, since it is the intent actually started
                    // from the receiver context.
                    mycontext.startActivity(Intent.createChooser(action_intent,"Choose sharing method").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                break;
            case Constants.NOTIFICATION.SCREENSHOT_DELETE:
                manager.cancel(Constants.NOTIFICATION.SCREENSHOT_ID);
                manager.cancelAll();
                // Deletion is tried on the given path first and then on the canonical path. If
                // resolving the canonical path throws, the file name is removed from app-private
                // storage.
                file.delete();
                if (file.exists()) {
                    try {
                        file.getCanonicalFile().delete();
                    } catch (IOException e) {
                        if (file.exists()) {
                            mycontext.deleteFile(file.getName());
                        }

                    }
                }
                // Rescanning the deleted path lets the media store remove its entry; no completion
                // callback is used.
                MediaScannerConnection.scanFile(mycontext,
                        new String[]{file.getPath()},
                        new String[]{"image/png"}, null);

                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                mycontext.sendBroadcast(mediaScanIntent);
                break;
            default:
                break;
        }
    }
}
