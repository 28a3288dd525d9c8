/*
 * Hosts screens in fl_container. The splash screen is added on first creation. Each onStart that
 * finds no FAQ fragment schedules one to be added one second later, and onStop cancels whatever is
 * still pending. The timer field is shared between the UI thread and that delayed callback, and
 * its identity decides whether a callback may still act. onCloseBtn has the public (View)
 * signature Android requires for a layout onClick handler.
 */
package com.zenvetix.backoffice.presentation.container;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sybefen.backoffice.unity.R;
import com.zenvetix.backoffice.presentation.base.BaseActivity;
import com.zenvetix.backoffice.presentation.faq.FAQFragment;
import com.zenvetix.backoffice.presentation.splash.SplashFragment;

import java.util.Timer;
import java.util.TimerTask;

public class ContainerActivity extends BaseActivity {

    /**
     * Pending Timer, or null after onStop; only a callback created with this exact instance may
     * add the FAQ.
     */
    private Timer timer;

    public static void start(Context context) {
        Intent intent = new Intent(context, ContainerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        // A re-created activity gets its screens back from the saved state.
        if (savedInstanceState == null) {
            showSplash();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looks up the tag FAQFragment.start uses, so a restart after the FAQ is shown adds no
        // second copy. Stopping within the first second cancels the timer, and the next onStart
        // schedules it again.
        if (getFragmentManager().findFragmentByTag(FAQFragment.class.getName()) == null) {
            showFAQAfterDelay();
        }
    }

    private void showSplash() {
        SplashFragment.start(this, R.id.fl_container);
    }

    /**
     * The Timer thread hands the FAQ to the UI thread, which adds it only while this timer is still
     * current; onStop cancels it, and onStart schedules it again.
     */
    private void showFAQAfterDelay() {
        final Context context;
        // A new Timer on each call, because a cancelled Timer refuses new tasks.
        final Timer current = new Timer();

        context = this;
        timer = current;
        TimerTask task = new TimerTask(){
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread. If onStop ran after the task fired but before
                        // this Runnable ran, timer is null or a newer instance, so this stale
                        // callback does nothing.
                        if (timer == current) {
                            FAQFragment.start(context, R.id.fl_container);
                        }
                    }
                });
            }
        };
        // Delay of 1 × 1000 ms, i.e. one second.
        timer.schedule(task, 1*1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (timer != null) {
            timer.cancel();
            // Clearing the field also makes any Runnable already queued fail its identity check.
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void onCloseBtn(View view) {
        this.finish();
    }
}
