/*
 * Reads and writes app settings in the default SharedPreferences, with a fixed key and default for
 * each getter. Each method gives the same fallback when the preferences object is null. Writes use
 * apply, which saves asynchronously.
 */
package com.gartavik.ScreenCapture.Others;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class Shared_preference {
    private SharedPreferences sharedPreferences;

    public Shared_preference(Context context){
            sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
    }
    //on_off
    public boolean getOn_Off(){
            return sharedPreferences!=null && sharedPreferences.getBoolean("on_off",false);
     }
    //proximity count
    public  int get_Proximity_count(){
            // Defaults to 1 when unset; Animation_activity changes its caption only for values
            // above 1.
            return  sharedPreferences!=null ? sharedPreferences.getInt("count", 1) : 1;
    }
    //landscape
    public boolean getLandscape(){
            return sharedPreferences!=null && sharedPreferences.getBoolean("landscape_mode",false);
    }
    //pocket_mode
    public boolean getPocket(){
            // Unlike most flags here, pocket mode and heads-up notifications default to true when
            // never set.
            return sharedPreferences!=null && sharedPreferences.getBoolean("pocket_mode",true);
    }
    //call detect
    public boolean getCall(){
            return sharedPreferences!=null && sharedPreferences.getBoolean("call_detect",false);
    }
    //headsup_notification
    public boolean getHeadsupNotification(){
            return sharedPreferences!=null && sharedPreferences.getBoolean("headsup_noti",true);
    }
    //permission
    public void savePermission(String permission) {
        if (!TextUtils.isEmpty(permission) && sharedPreferences != null) {
            // Only ever stores true; nothing here clears a permission flag.
            sharedPreferences.edit().putBoolean(permission, true).apply();
        }
    }

    public boolean getPermission(String permission) {
            // Concatenating with "" turns a null argument into the key "null".
            return sharedPreferences != null && (sharedPreferences.getBoolean("" + permission, false));
    }

    public void saveNumber(String key, int number) {
        // Zero, negative numbers and empty keys are ignored, so a stored number is always at least
        // 1, the same as getNumber's default.
        if (!TextUtils.isEmpty(key) && number > 0 && sharedPreferences != null) {
            sharedPreferences.edit().putInt(key, number).apply();
        }
    }

    public int getNumber(String key) {
            return !TextUtils.isEmpty(key) && sharedPreferences != null ? sharedPreferences.getInt(key, 1) : 1;
    }

    public boolean getCheck() {
            return sharedPreferences!=null && sharedPreferences.getBoolean("is_check", false);
    }
    public void setCheck(String key, boolean check) {
        if (!TextUtils.isEmpty(key) && sharedPreferences != null) {
            sharedPreferences.edit().putBoolean(key, check).apply();
        }
    }
}
