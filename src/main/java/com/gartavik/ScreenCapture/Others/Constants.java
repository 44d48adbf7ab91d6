/*
 * Groups the notification intent action string and integer notification and request identifiers in
 * one nested interface.
 */
package com.gartavik.ScreenCapture.Others;

public class Constants {
    public interface NOTIFICATION {
        String ACTION = "notification.intent.screenshot";
        int ID = 101;
        int SCREENSHOT_SHOW=123;
        int SCREENSHOT_SHARE=124;
        int SCREENSHOT_DELETE=125;
        int SCREENSHOT_ID=301;
        int FIREBASE_NOTI_ID=201;
    }

}
