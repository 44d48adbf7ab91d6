/*
 * Shows a preferences fragment as the activity's content. When launched with a non-empty "package"
 * extra, it also opens that package's store listing, falling back to a web link when nothing
 * handles the market scheme.
 */
package com.gartavik.ScreenCapture.Activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.gartavik.ScreenCapture.Preference_Fragment.MyPreference;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only add the fragment on first creation, because after recreation the fragment manager
        // restores it with its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreference()).commit();
        }
        // A push message names the package whose store page it points to.
        String package_name = getIntent().getStringExtra("package");
        if (!TextUtils.isEmpty(package_name)) {
            play_store_market(this, package_name);
        }
    }

    public static void play_store_market(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
