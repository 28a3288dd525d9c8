/*
 * Stand-in for the ExoPlayer video player bundled with the ad SDK (a renderer, not rebuilt here):
 * only the members that ExoVideoActivity uses.
 */
package com.google.android.exoplayer2.internal.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.internal.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.internal.upstream.DataSource;

public class ExtractorMediaSource {
    public final Uri uri;

    /**
     * Ignores all but uri, which ExoPlayer itself keeps private.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
        this.uri = uri;
    }
}
