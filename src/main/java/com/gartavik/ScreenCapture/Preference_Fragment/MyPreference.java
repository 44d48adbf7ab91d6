/*
 * Settings screen that turns a screenshot service on and off and passes switch changes to a host
 * listener. Turning on "on_off" first checks storage permission in Permission_External, which may
 * show a rationale dialog, send the user to app settings, or request the permission directly. Once
 * permission is settled, service_start asks for screen-capture consent if ScreenshotHelper is not
 * yet initialized, and the consent result re-enters service_start to start or stop MyService. The
 * "call_detect" switch follows a parallel phone-state permission path. Other switch changes go
 * straight to the static Onconnect listener, and an interstitial ad loaded in onActivityCreated is
 * shown after several actions.
 */
package com.gartavik.ScreenCapture.Preference_Fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.gartavik.ScreenCapture.Activity.Animation_activity;
import com.gartavik.ScreenCapture.Activity.MainActivity;
import com.gartavik.ScreenCapture.Others.ScreenshotHelper;
import com.gartavik.ScreenCapture.Others.ServiceCheck;
import com.gartavik.ScreenCapture.Others.Shared_preference;
import com.gartavik.ScreenCapture.R;
import com.gartavik.ScreenCapture.Services.MyService;

public class MyPreference extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Static, so it is shared by every instance and outlives the fragment. It is set by
     * setConnection or by onAttach when the host implements Onconnect, and send skips the call
     * while it is null.
     */
    public static Onconnect connect = null;
    /**
     * Request codes split results by origin. The settings-screen returns and the media projection
     * consent arrive in onActivityResult, and the runtime permission prompts arrive in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_SETTING_PHONE = 3002;
    private static final int REQUEST_PERMISSION_SETTING_EXTERNAL = 1002;
    private static final int EXTERNAL_PERMISSION_CONSTANT = 2002;
    private static final int PHONE_PERMISSION_CONSTANT = 4002;
    private static final int REQUEST_CODE_REQUEST_MEDIA_PROJECTION_RESULT = 2001;
    /**
     * These are the switches whose current state is re-sent to the listener on every onResume.
     * Each key must name a SwitchPreferenceCompat in the XML, or the cast in onResume throws.
     */
    private static final String all_key[] = {"landscape_mode", "pocket_mode", "call_detect"};
    private SwitchPreferenceCompat headsup_noti;
    private SwitchPreferenceCompat On_Off, landscape_mode, pocket_mode, call_detect;
    private Preference proximity_count;
    private Shared_preference shared;
    private Context mcontext;
    private InterstitialAd mInterstitialAd;

    public static void setConnection(Onconnect connect1) {
        connect = connect1;
    }

    @Override
    public void onAttach(Context context) {
        try {
            // If the host does not implement Onconnect, the cast throws before the assignment.
            // connect then keeps whatever value it held before, possibly one set through
            // setConnection.
            connect = (Onconnect) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        mcontext = context;
        super.onAttach(context);

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the Preferences from the XML file
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // This replaces the context stored in onAttach with the hosting activity. Later code casts
        // mcontext to Activity for dialogs.
        mcontext = getActivity();

        // Every key looked up here must exist in R.xml.preferences. A missing key gives null, and
        // the listener registration below would then throw.
        On_Off = (SwitchPreferenceCompat) findPreference("on_off");
        landscape_mode = (SwitchPreferenceCompat) findPreference("landscape_mode");
        pocket_mode = (SwitchPreferenceCompat) findPreference("pocket_mode");
        call_detect = (SwitchPreferenceCompat) findPreference("call_detect");
        headsup_noti = (SwitchPreferenceCompat) findPreference("headsup_noti");

        proximity_count = findPreference("count");
        Preference about = findPreference("about");
        Preference rate = findPreference("rate");
        Preference errorapp = findPreference("error");

        // headsup_noti gets no listener; it is only enabled or disabled through other_enable.
        On_Off.setOnPreferenceChangeListener(this);
        landscape_mode.setOnPreferenceChangeListener(this);
        pocket_mode.setOnPreferenceChangeListener(this);
        call_detect.setOnPreferenceChangeListener(this);
        proximity_count.setOnPreferenceClickListener(this);
        about.setOnPreferenceClickListener(this);
        rate.setOnPreferenceClickListener(this);
        errorapp.setOnPreferenceClickListener(this);
        shared = new Shared_preference(mcontext);


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This covers the case where onAttach did not run with a context before this point. The ad
        // is created once here, and show_ads uses it without a null check.
        if (mcontext == null)
            mcontext = getActivity();
        mInterstitialAd = new InterstitialAd(mcontext);
        mInterstitialAd.setAdUnitId(mcontext.getResources().getString(R.string.google_ins_ad));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onResume() {
        // When the service is already running and storage is granted, Permission_External(true)
        // falls through to service_start(true). That re-syncs On_Off and the dependent switches,
        // or asks for capture consent again if ScreenshotHelper lost its state.
        if (ServiceCheck.isRun) {
            if (ActivityCompat.checkSelfPermission(mcontext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Permission_External(true);
            }
        }

        // Re-sending the stored states lets the listener match the switches after the user returns
        // to the screen.
        for (String key : all_key) {
            SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) getPreferenceManager().findPreference(key);

            send(key, switchPreference.isChecked());
        }
        super.onResume();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys not listed here do nothing, and every click still reports itself handled by
        // returning true.
        switch (preference.getKey()) {
            case "count":
                // The dialog cannot be closed by back or outside touch, so only btn_ok or
                // btn_cancle ends it.
                final Dialog dialog = Create_Dialog((Activity) mcontext, R.layout.numberdialog);
                dialog.setCancelable(false);

                final NumberPicker numberPicker = dialog.findViewById(R.id.numberPicker);
                final String key = preference.getKey();
                // The picker offers 1 to 4, starting from the number last saved under "count".
                numberPicker.setMaxValue(4);
                numberPicker.setMinValue(1);
                numberPicker.setValue(shared.getNumber(key));
                numberPicker.setWrapSelectorWheel(true);

                dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The picked number is saved under the preference key "count". send then
                        // reports only that key with false, so the number itself reaches the
                        // listener only through shared preferences.
                        shared.saveNumber(key, numberPicker.getValue());

                        show_ads();

                        dialog.dismiss();
                        dialog.cancel();

                        send(key, false);
                    }
                });
                dialog.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show_ads();

                        dialog.dismiss();
                        dialog.cancel();
                    }
                });

                dialog.show();
                break;

            case "about":
                final Dialog aboutDialog = Create_Dialog((Activity) mcontext, R.layout.activity_about_us);

                ImageButton gmail = aboutDialog.findViewById(R.id.gmail);
                gmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each About button closes the dialog before leaving the app, either to
                        // mail or to the store page for this package.
                        aboutDialog.cancel();
                        gmail_share(mcontext);
                        aboutDialog.dismiss();
                    }
                });
                ImageButton play = aboutDialog.findViewById(R.id.play);
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        aboutDialog.cancel();
                        MainActivity.play_store_market(mcontext, mcontext.getPackageName());
                        aboutDialog.dismiss();
                    }
                });
                aboutDialog.show();
                break;

            case "error":
                gmail_share(mcontext);
                break;

            case "rate":
                MainActivity.play_store_market(mcontext, mcontext.getPackageName());
                break;
        }
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // "on_off" and "call_detect" go through permission checks. Their final checked state is
        // written later by service_start or call_detection, because returning true stores the new
        // value at once even if the permission is then refused. Any other key, such as
        // landscape_mode or pocket_mode, is forwarded directly and may trigger an ad.
        if (preference.getKey().equalsIgnoreCase("on_off")) {
            Permission_External((boolean) newValue);
        } else if (preference.getKey().equalsIgnoreCase("call_detect")) {
            Permission_Phone((boolean) newValue);
        } else {
            send(preference.getKey(), (boolean) newValue);
            show_ads();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen returns no grant information, so the permission is checked again on
        // return.
        if (requestCode == REQUEST_PERMISSION_SETTING_EXTERNAL) {
            service_start(ActivityCompat.checkSelfPermission(mcontext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        } else if (requestCode == REQUEST_PERMISSION_SETTING_PHONE) {
            call_detection(ActivityCompat.checkSelfPermission(mcontext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        } else if (requestCode == REQUEST_CODE_REQUEST_MEDIA_PROJECTION_RESULT) {
            onRequestMediaProjectionResult(resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == EXTERNAL_PERMISSION_CONSTANT) {
            // Storage uses the returned grant array and treats an empty array as a refusal. Phone
            // state is re-queried with checkSelfPermission instead.
            service_start(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        } else if (requestCode == PHONE_PERMISSION_CONSTANT) {
            call_detection(ActivityCompat.checkSelfPermission(mcontext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * On RESULT_OK the consent intent is handed to ScreenshotHelper. service_start then receives
     * isInitialized(), so a successful setup now passes its consent branch and starts MyService.
     * When shared.getCheck() is false, Animation_activity is launched in its own task. Otherwise
     * an ad is shown instead.
     */
    private void onRequestMediaProjectionResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            ScreenshotHelper.init(mcontext).setMediaProjectionIntent(data);

            service_start(ScreenshotHelper.isInitialized());

            if (!shared.getCheck()) {
                try {
                    mcontext.startActivity(new Intent(mcontext, Animation_activity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                show_ads();
        } else {
//            Consent refused: screenshots can not be taken without it, so the switch is turned off
            service_start(false);
            toast(getResources().getString(R.string.startnow_permission));
        }
    }

    /**
     * There are three routes when storage is missing on API 23 or later. If a rationale is due, an
     * explanation dialog is shown before requesting. If no rationale is due but the permission was
     * asked before, the user has blocked further prompts, so the app settings screen is offered.
     * Otherwise the permission is requested directly. Below API 23, or when already granted, the
     * switch value goes straight to service_start.
     */
    private void Permission_External(boolean newValue) {
        if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(mcontext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            String title = mcontext.getResources().getString(R.string.external_storage_title);
            String msg = mcontext.getResources().getString(R.string.external_storage_msg);

            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(title, msg, Manifest.permission.WRITE_EXTERNAL_STORAGE, EXTERNAL_PERMISSION_CONSTANT);
            } else if (shared.getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showSettingToGrantPermission(title, msg, REQUEST_PERMISSION_SETTING_EXTERNAL);
            } else {

                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        EXTERNAL_PERMISSION_CONSTANT);
            }

            // The "asked before" flag is saved on every route, so a later refusal with no
            // rationale leads to the settings route.
            shared.savePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Dependent switches stay disabled until a permission result reaches service_start,
            // which enables them again only if the service ends up on.
            other_enable(false);
        } else
            service_start(newValue);

    }

    /**
     * This uses the same three routes as Permission_External for READ_PHONE_STATE, but it leaves
     * the other switches enabled while it waits. When the permission is granted, the switch is set
     * and reported immediately.
     */
    private void Permission_Phone(boolean newValue) {

        if (Build.VERSION.SDK_INT >= 23
                && ActivityCompat.checkSelfPermission(mcontext, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            String title = mcontext.getResources().getString(R.string.phone_state_title);
            String msg = mcontext.getResources().getString(R.string.phone_state_msg);

            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {


                showPermissionDialog(title, msg, Manifest.permission.READ_PHONE_STATE, PHONE_PERMISSION_CONSTANT);

            } else if (shared.getPermission(android.Manifest.permission.READ_PHONE_STATE)) {

                showSettingToGrantPermission(title, msg, REQUEST_PERMISSION_SETTING_PHONE);

            } else {

                requestPermissions(
                        new String[]{android.Manifest.permission.READ_PHONE_STATE},
                        PHONE_PERMISSION_CONSTANT);

            }
            shared.savePermission(android.Manifest.permission.READ_PHONE_STATE);
        } else {

            call_detect.setChecked(newValue);
            send("call_detect", newValue);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Grant re-requests with the
     * given code, so the answer comes back through onRequestPermissionsResult. Cancel turns off
     * the feature matching the code: call detection for the phone code, the service for anything
     * else.
     */
    private void showPermissionDialog(String title, String msg, final String Permission, final int permissioncode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
        builder.setCancelable(false);
        builder.setTitle("" + title);
        builder.setMessage("" + msg);
        builder.setPositiveButton("" + mcontext.getResources().getString(R.string.grant), new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                requestPermissions(new String[]{Permission}, permissioncode);
            }
        });

        builder.setNegativeButton("" + mcontext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (permissioncode == PHONE_PERMISSION_CONSTANT)
                    call_detection(false);
                else
                    service_start(false);

                dialog.cancel();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * This opens this package's app details screen with startActivityForResult, so
     * onActivityResult can re-check the permission. Cancel turns off the feature chosen by
     * requestcode, the same way as in showPermissionDialog.
     */
    private void showSettingToGrantPermission(String title, String msg, final int requestcode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
        builder.setCancelable(false);
        builder.setTitle("" + title);
        builder.setMessage("" + msg);
        builder.setPositiveButton("" + mcontext.getResources().getString(R.string.go_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mcontext.getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, requestcode);
            }
        });

        builder.setNegativeButton("" + mcontext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (requestcode == REQUEST_PERMISSION_SETTING_PHONE)
                    call_detection(false);
                else
                    service_start(false);
                dialog.cancel();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * A loaded ad is shown, and in any other case a new load starts. After showing, nothing
     * reloads here, so the next call starts the load.
     */
    private void show_ads() {
        if (mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading())
            mInterstitialAd.show();
        else
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * This switches the five dependent preferences together. On_Off itself is never disabled, so
     * the user can always retry.
     */
    private void other_enable(boolean enable) {
        proximity_count.setEnabled(enable);
        landscape_mode.setEnabled(enable);
        pocket_mode.setEnabled(enable);
        call_detect.setEnabled(enable);
        headsup_noti.setEnabled(enable);
    }

    /**
     * This opens the system screen-capture consent screen, whose answer arrives in
     * onActivityResult under REQUEST_CODE_REQUEST_MEDIA_PROJECTION_RESULT. NoClassDefFoundError is
     * caught for platforms without MediaProjection, which was added in API 21. Any other failure
     * is shown as a toast.
     */
    private void requestMediaProjection() {
        try {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mcontext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
            permissionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityForResult(permissionIntent, REQUEST_CODE_REQUEST_MEDIA_PROJECTION_RESULT);
        } catch (NoClassDefFoundError err) {
            err.printStackTrace();
            toast("[MediaProjection] not found");
        } catch (Throwable e) {
            String err = "\r\n\r\n" + e.getLocalizedMessage();
            toast(err);
        }
    }

    private void send(String key, boolean bool) {
        if (connect != null)
            connect.receiver(key, bool);
    }


    /**
     * ServiceCheck.isRun is read once, so the start and stop decisions use one snapshot. Enabling
     * without an initialized ScreenshotHelper only asks for consent and disables the dependents,
     * leaving On_Off unchanged until the consent callback calls back in. Otherwise the switch is
     * synced and the service is only started or stopped when its state differs. For example,
     * is=true with isRun false starts MyService, and is=false with isRun true stops it.
     */
    private void service_start(boolean is) {
        boolean serviceBackgroundRunning = ServiceCheck.isRun;


        if (is && !ScreenshotHelper.isInitialized()) {
            requestMediaProjection();
            other_enable(false);
        } else {
            On_Off.setChecked(is);
            other_enable(is);

            if (is && !serviceBackgroundRunning) {
                // From Android O on, a service started from the background must use
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    mcontext.startForegroundService(new Intent(mcontext, MyService.class));
                else
                    mcontext.startService(new Intent(mcontext, MyService.class));
            } else if (!is && serviceBackgroundRunning) {
                mcontext.stopService(new Intent(mcontext, MyService.class));
            }
        }
    }

    /**
     * This sets and reports call detection without any permission check. Callers use it for
     * results that have already been decided.
     */
    private void call_detection(boolean is) {
        call_detect.setChecked(is);
        send("call_detect", is);
    }

    /**
     * The dialog shows no title bar. The layout is inflated with no parent, so it uses the dialog
     * window's default layout params.
     */
    private Dialog Create_Dialog(Activity activity, int layout) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(activity.getLayoutInflater().inflate(layout, null));
        return dialog;
    }

    private void gmail_share(Context context) {
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps. If none is installed,
        // the address is shown in a toast instead.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:support@mail.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Your Subject");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Your message");

        try {
            context.startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "support@mail.example", Toast.LENGTH_LONG).show();
        }
    }

    private void toast(String msg) {
        // Concatenating with "" turns a null message into the text "null" instead of failing.
        Toast.makeText(mcontext, "" + msg, Toast.LENGTH_SHORT).show();
    }



    /**
     * Callback for switch changes. key is the preference key, and value is the switch state,
     * except for "count", which always sends false.
     */
    public interface Onconnect {
        void receiver(String key, boolean value);
    }

}
