/*
 * A subclass supplies the player by overriding create, resume, pause and the volume and time
 * methods; onCreate calls create after asking for a title-less window. The subclass must set
 * topContainer and call setSkipButton and setRemainingButton before videoReady, since both timed
 * jobs use those views. videoReady starts a 250 ms tick for the remaining time and the skip
 * button, plus a one-shot that shows the skip button after the planned end. onDestroy cancels both
 * jobs.
 */
package com.mivetro.video.playvideo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mivetro.R;
import com.mivetro.constants.Constants;
import com.mivetro.utilities.BaseActivity;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.resources.ResourceManager;

/**
 * Base of the playback screen: its buttons, their timers and the lifecycle calls into the player
 * of the subclass. Started alone (on devices below API 16, which MiveTro refuses) it plays nothing.
 */
public class VideoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tick period in milliseconds, four refreshes a second.
     */
    private static final int TimerStep = 250;

    protected View topContainer;
    protected Button fullScreenButton;
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs only the close job; both handlers post on the main thread, where the views may be
     * touched.
     */
    protected Handler handlerShowClose = new Handler(Looper.getMainLooper());
    protected Runnable runnableShowClose;
    protected boolean soundOn = true;
    /**
     * Once true, the tick stops rescheduling itself and further skip taps are ignored.
     */
    protected boolean skipOrFinishPlaying;

    private VideoActivityListener listener;
    /**
     * Compared with getCurrentTime in its unit; a negative value leaves the skip button to the
     * close job alone.
     */
    private int allowSkipAfter = -1;
    private boolean destroyedByCode;
    private ImageButton skipButton;
    private Button timerButton;
    private ImageButton soundButton;

    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (skipOrFinishPlaying) {
                return;
            }
            // Rounds up, so 4.2 left shows 5, and 0 appears only when nothing is left.
            timerButton.setText(String.valueOf((int) Math.ceil(getLeftTime())));
            if (allowSkipAfter >= 0 && getCurrentTime() >= allowSkipAfter) {
                skipButton.setVisibility(View.VISIBLE);
            }
            // Reschedules itself until skipOrFinishPlaying is set or onDestroy clears the handler.
            handler.postDelayed(this, TimerStep);
        }
    };

    public void setListener(VideoActivityListener listener) {
        this.listener = listener;
    }

    protected VideoActivityListener getListener() {
        return listener;
    }

    public void setAllowSkipAfter(int allowSkipAfter) {
        this.allowSkipAfter = allowSkipAfter;
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
        setVolumeLevel(soundOn ? 1.0f : 0.0f);
        // Null before setSoundButton, so an earlier call only stores the flag and sets the volume.
        if (soundButton != null) {
            setImageFromCache(soundButton, soundOn ? Configuration.getInstance().getSoundOnButtonURL() : Configuration.getInstance().getSoundOffButtonURL());
        }
    }

    /**
     * Closes the screen from the code; only this close is not reported as a forced destroy.
     */
    public void destroy() {
        // Set before finish so onDestroy, which runs afterwards, sees it.
        destroyedByCode = true;
        finish();
    }

    /**
     * Shows the cached image of the URL; the view keeps its placeholder while the file is not there.
     */
    public static void setImageFromCache(ImageView view, String url) {
        if (url == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(ResourceManager.getInstance().pathToFileFromURL(url));
        // Null when the file is missing or not an image; the view then stays as it is.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    // Activity events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ActivityFactory listener gets this activity inside super.onCreate, so the listener,
        // skip delay and sound flag are set before create().
        super.onCreate(savedInstanceState);
        // Requested before create so the feature comes before any content a subclass sets there.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the tick and the close job so neither touches the views of a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        handlerShowClose.removeCallbacksAndMessages(null);
        // Closing by the system or the user, rather than by destroy(), is reported as forced.
        if (!destroyedByCode && listener != null) {
            listener.videoActivityForceDestroyed();
        }
    }

    // Player of the subclass
    protected void create() {
    }

    protected void resume() {
    }

    protected void pause() {
    }

    protected void releaseData() {
    }

    protected void setVolumeLevel(float volume) {
    }

    protected float getCurrentTime() {
        return 0;
    }

    protected float getDuration() {
        return 0;
    }

    /**
     * The base returns 0, so showButtons then schedules the close job after just
     * Constants.AdditionTimeForShowCloseButton.
     */
    protected float getLeftTime() {
        return 0;
    }

    // Buttons
    protected void fullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the status and navigation bars; with sticky immersive mode, a swipe shows them
        // only briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    protected void setSkipButton() {
        skipButton = (ImageButton) findViewById(R.id.skipButton);
        setImageFromCache(skipButton, Configuration.getInstance().getCloseButtonURL());
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(this);
    }

    protected void setRemainingButton() {
        timerButton = (Button) findViewById(R.id.timerButton);
        timerButton.setText("");
    }

    protected void setSoundButton() {
        soundButton = (ImageButton) findViewById(R.id.soundButton);
        soundButton.setOnClickListener(this);
        setSoundOn(soundOn);
    }

    /**
     * Starts the remaining-time updates, which show the skip button after the skip delay, and the
     * close control, shown Constants.AdditionTimeForShowCloseButton after the planned end.
     */
    protected void showButtons() {
        // topContainer has to be set by the subclass before this call.
        topContainer.setVisibility(View.VISIBLE);
        // Removed first so a second call does not leave two ticks running, each rescheduling
        // itself.
        handler.removeCallbacks(timer);
        handler.post(timer);
        if (runnableShowClose != null) {
            handlerShowClose.removeCallbacks(runnableShowClose);
        }
        runnableShowClose = new Runnable() {
            @Override
            public void run() {
                skipButton.setVisibility(View.VISIBLE);
            }
        };
        // getLeftTime is in seconds here: 12.5 left gives 12,500 ms plus
        // Constants.AdditionTimeForShowCloseButton.
        handlerShowClose.postDelayed(runnableShowClose, (long) (getLeftTime() * 1000) + Constants.AdditionTimeForShowCloseButton);
    }

    protected void videoReady() {
        showButtons();
    }

    @Override
    public void onClick(View view) {
        if (view == skipButton) {
            // The flag lets tapCloseView reach the listener at most once, and it also stops the
            // tick.
            if (!skipOrFinishPlaying) {
                skipOrFinishPlaying = true;
                if (listener != null) {
                    listener.tapCloseView();
                }
            }
        } else if (view == soundButton) {
            setSoundOn(!soundOn);
        } else if (view == fullScreenButton) {
            fullScreen();
        }
    }
}
