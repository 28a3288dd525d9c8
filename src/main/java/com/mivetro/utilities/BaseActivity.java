/*
 * Applies an orientation passed in the launch intent, then lifts that lock once the window gains
 * focus if the system auto-rotate setting is on.
 */
package com.mivetro.utilities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.mivetro.constants.Constants;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a missing extra, which leaves the manifest or default orientation untouched.
        int orientation = getIntent().getIntExtra(Constants.OrientationKey, -1);
        if(orientation != -1){
            setRequestedOrientation(orientation);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
