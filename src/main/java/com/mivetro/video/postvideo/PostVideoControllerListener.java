package com.mivetro.video.postvideo;

/**
 * Events of the post-video screen; didHidePostVideo comes only after the screen has closed.
 */
public interface PostVideoControllerListener {
    void tapClosePostVideo();

    void postActivityForceDestroyed();

    void tapTarget();

    void didHidePostVideo();
}
