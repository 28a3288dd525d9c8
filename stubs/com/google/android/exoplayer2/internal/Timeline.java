/*
 * Stand-in for the ExoPlayer video player bundled with the ad SDK (a renderer, not rebuilt here):
 * only the members that ExoVideoActivity uses.
 */
package com.google.android.exoplayer2.internal;

/**
 * Empty here; ExoPlayer's Timeline is abstract and describes windows and periods.
 */
public class Timeline {
}
