/*
 * Stand-in for the ExoPlayer video player bundled with the ad SDK (a renderer, not rebuilt here):
 * only the members that ExoVideoActivity uses.
 */
package com.google.android.exoplayer2.internal.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.internal.SimpleExoPlayer;

/**
 * A plain view (black) that XML can inflate; it draws no frames.
 */
public class PlayerView extends View {
    private SimpleExoPlayer player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Ignored; ExoPlayer's PlayerView shows or hides its controls.
     */
    public void setUseController(boolean useController) {
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }
}
