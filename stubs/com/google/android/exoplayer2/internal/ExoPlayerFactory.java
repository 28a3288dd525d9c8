/*
 * Stand-in for the ExoPlayer video player bundled with the ad SDK (a renderer, not rebuilt here):
 * only the members that ExoVideoActivity uses.
 */
package com.google.android.exoplayer2.internal;

import android.content.Context;

import com.google.android.exoplayer2.internal.trackselection.DefaultTrackSelector;

public class ExoPlayerFactory {
    /**
     * Ignores both arguments, where ExoPlayer builds its renderers from the context and uses the
     * selector.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        return new SimpleExoPlayer();
    }
}
