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

/**
 * Hosts every screen in fl_container; splash comes first and the FAQ is stacked over it a second
 * later.
 */
public class ContainerActivity extends BaseActivity {

    private Timer timer = new Timer();

    public static void start(Context context) {
        Intent intent = new Intent(context, ContainerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        showSplash();
        showFAQAfterDelay();
    }

    private void showSplash() {
        SplashFragment.start(this, R.id.fl_container);
    }

    /**
     * The task runs on a Timer thread; onDestroy cancels it.
     */
    private void showFAQAfterDelay() {
        final Context context;

        context = this;
        TimerTask task = new TimerTask(){
            @Override
            public void run() {
                FAQFragment.start(context, R.id.fl_container);
            }
        };
        // Delay in milliseconds: 1*1000 = 1 second.
        timer.schedule(task, 1*1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    /**
     * Referenced from the layout as a click handler, so its signature must stay public void with a
     * single View.
     */
    public void onCloseBtn(View view) {
        this.finish();
    }
}
