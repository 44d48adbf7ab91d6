/*
 * Starts the screen-capture service when a broadcast arrives, unless ServiceCheck.isRun shows it
 * already running. Whether to start depends on the saved on/off preference.
 */
package com.gartavik.ScreenCapture.Reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gartavik.ScreenCapture.Others.ServiceCheck;
import com.gartavik.ScreenCapture.Others.Shared_preference;
import com.gartavik.ScreenCapture.Services.MyService;

public class onBoot extends BroadcastReceiver {
    private Context mycontext;
    @Override
    public void onReceive(Context context, Intent intent) {
        mycontext = context.getApplicationContext();
        if (mycontext == null) {
            mycontext = context;
        }
        if (!ServiceCheck.isRun){
            Shared_preference sp = new Shared_preference(mycontext);
            start_service(mycontext,sp.getOn_Off());
        }
    }
    /**
     * When b is true, the service is started. When b is false, it is stopped only if it is flagged
     * as running.
     */
    private void start_service(Context context, boolean b) {
        if (b) {
            // From API 26 on, a background start must use startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, MyService.class));
            } else {
                context.startService(new Intent(context, MyService.class));
            }
        } else {
            if (ServiceCheck.isRun)
                context.stopService(new Intent(context, MyService.class));
        }
    }
}
