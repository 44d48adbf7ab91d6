/*
 * Shows a looping frame animation as a usage hint and changes its caption to match the stored tap
 * count. It also saves the checkbox state under "is_check". Both the checkbox and the OK button
 * stop the animation.
 */
package com.gartavik.ScreenCapture.Activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavik.ScreenCapture.Others.Shared_preference;
import com.gartavik.ScreenCapture.R;

public class Animation_activity extends AppCompatActivity {
    Shared_preference shared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animation_activity);

        ImageView mImageView=findViewById(R.id.imageView);
        mImageView.setBackgroundResource(R.drawable.animation);
        // The cast holds only because the animation resource set just above inflates to an
        // AnimationDrawable.
        final AnimationDrawable frameAnimation=(AnimationDrawable)mImageView.getBackground();
        frameAnimation.start();

        shared=new Shared_preference(getApplicationContext());

        int count=shared.get_Proximity_count();
        // A count of 1 or less leaves the layout's own caption; a count of 3 reads "Tap 3 times on
        // proximity sensor to take a screenshot".
        if (count >1){
            TextView tv_gif=findViewById(R.id.tv_gif);
            tv_gif.setText("Tap "+count+ " times on proximity sensor to take a screenshot");
        }

        CheckBox ch = findViewById(R.id.ch_show);
        ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved under the key that Shared_preference.getCheck reads, so other code can see
                // the choice.
                shared.setCheck("is_check", isChecked);
                frameAnimation.stop();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frameAnimation.stop();
                finish();
            }
        });
    }
}
