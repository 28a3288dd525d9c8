package com.mivetro.video.playvideo;

/**
 * Events that PlayerController sends on about the video download and its playback screen.
 */
public interface PlayerControllerListener {
    void playerControllerPrepared();

    void finishLoadingFile();

    /**
     * Carries an int code, not an AdError like VideoViewControllerListener.
     */
    void errorPlayingVideo(int error);

    void videoWindowWillDisplay();

    void didShowView();

    void tapCloseView();

    void finishedPlaying();

    void videoActivityForceDestroyed();
}
