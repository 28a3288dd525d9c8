package com.mivetro.video.playvideo;

/**
 * Events of the playback screen.
 */
public interface VideoActivityListener {
    void tapCloseView();

    void finishedPlaying();

    void errorPlayVideo();

    /**
     * Sent when the screen is destroyed without destroy() having been called.
     */
    void videoActivityForceDestroyed();
}
