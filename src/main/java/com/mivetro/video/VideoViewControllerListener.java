package com.mivetro.video;

import com.mivetro.AdError;

/**
 * Told when a controller is done, so its owner can drop it.
 */
public interface VideoViewControllerListener {
    void hide(VideoViewController viewController);

    /**
     * Either call ends the controller passed in.
     */
    void error(VideoViewController viewController, AdError error);
}
