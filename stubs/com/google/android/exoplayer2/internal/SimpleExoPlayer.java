/*
 * Stand-in for the ExoPlayer video player bundled with the ad SDK (a renderer, not rebuilt here):
 * only the members that ExoVideoActivity uses.
 */
package com.google.android.exoplayer2.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.internal.source.ExtractorMediaSource;

import java.io.File;
import java.util.ArrayList;

/**
 * Decodes nothing: once prepared with an existing file it reports STATE_READY, then, while
 * playWhenReady is set, its position advances with the clock and it reports STATE_ENDED at
 * DURATION_MS. Listeners are called on the main looper.
 */
public class SimpleExoPlayer implements Player {
    /**
     * Every source plays for this fixed length, whatever the file holds; the real player takes the
     * duration from the media.
     */
    public static final long DURATION_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<EventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long position;
    private long playingSince = -1;
    private float volume = 1;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            pauseClock();
            position = DURATION_MS;
            setState(STATE_ENDED);
        }
    };

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final ExtractorMediaSource source, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            position = 0;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!new File(source.uri.getPath()).exists()) {
                    ExoPlaybackException error = new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, "No file " + source.uri);
                    for (EventListener listener : new ArrayList<>(listeners)) {
                        listener.onPlayerError(error);
                    }
                    return;
                }
                // Goes straight from idle to ready with no buffering state, unlike the real
                // player, which reports STATE_BUFFERING first.
                setState(STATE_READY);
                updateClock();
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        updateClock();
    }

    public void seekTo(int windowIndex, long positionMs) {
        pauseClock();
        position = Math.min(positionMs, DURATION_MS);
        updateClock();
    }

    /**
     * The volume is only stored; no audio is played, so it changes nothing else.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public long getCurrentPosition() {
        return playingSince < 0 ? position : Math.min(DURATION_MS, position + SystemClock.uptimeMillis() - playingSince);
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    public long getDuration() {
        return DURATION_MS;
    }

    public void release() {
        pauseClock();
        listeners.clear();
        state = STATE_IDLE;
    }

    private void setState(int state) {
        this.state = state;
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void pauseClock() {
        position = getCurrentPosition();
        playingSince = -1;
        handler.removeCallbacks(end);
    }

    private void updateClock() {
        if (playWhenReady && state == STATE_READY && playingSince < 0) {
            playingSince = SystemClock.uptimeMillis();
            handler.postDelayed(end, DURATION_MS - position);
        } else if (!playWhenReady) {
            pauseClock();
        }
    }
}
