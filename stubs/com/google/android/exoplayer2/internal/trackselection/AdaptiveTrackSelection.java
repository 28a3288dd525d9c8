/*
 * Stand-in for the ExoPlayer video player bundled with the ad SDK (a renderer, not rebuilt here):
 * only the members that ExoVideoActivity uses.
 */
package com.google.android.exoplayer2.internal.trackselection;

import com.google.android.exoplayer2.internal.upstream.BandwidthMeter;

public class AdaptiveTrackSelection {
    public static class Factory {
        /**
         * Ignores bandwidthMeter, which ExoPlayer uses to pick bitrates.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
