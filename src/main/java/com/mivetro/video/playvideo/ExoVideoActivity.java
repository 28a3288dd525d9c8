/*
 * Plays a cached video file with ExoPlayer inside the VideoActivity screen. create takes the file
 * name from the intent, lays out the controls and calls playFile, which builds a new player on the
 * file's path from ResourceManager. The player is prepared paused, and each STATE_READY report
 * starts playback through videoReady. Playback end and player errors go to the VideoActivity
 * listener. pause saves the window and position and releases the player, and resume rebuilds it
 * with playFile.
 */
package com.mivetro.video.playvideo;

import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.google.android.exoplayer2.internal.ExoPlaybackException;
import com.google.android.exoplayer2.internal.ExoPlayerFactory;
import com.google.android.exoplayer2.internal.PlaybackParameters;
import com.google.android.exoplayer2.internal.Player;
import com.google.android.exoplayer2.internal.SimpleExoPlayer;
import com.google.android.exoplayer2.internal.Timeline;
import com.google.android.exoplayer2.internal.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.internal.source.ExtractorMediaSource;
import com.google.android.exoplayer2.internal.source.TrackGroupArray;
import com.google.android.exoplayer2.internal.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.internal.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.internal.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.internal.ui.PlayerView;
import com.google.android.exoplayer2.internal.upstream.BandwidthMeter;
import com.google.android.exoplayer2.internal.upstream.DataSource;
import com.google.android.exoplayer2.internal.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.internal.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.internal.upstream.TransferListener;
import com.google.android.exoplayer2.internal.util.Util;
import com.mivetro.R;
import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.resources.ResourceManager;

import java.io.File;

public class ExoVideoActivity extends VideoActivity implements Player.EventListener, View.OnClickListener {

    /**
     * A name inside the ResourceManager cache folder, not a full path.
     */
    private String fileName;
    /**
     * Tells resume that pause released the player, so the player must be rebuilt.
     */
    private boolean isPause;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private PlayerView playerView;
    private DataSource.Factory mediaDataSourceFactory;
    private BandwidthMeter bandwidthMeter;
    /**
     * Saved by pause so that playFile can seek the new player back to where the old one stopped.
     */
    private long resumePosition;
    private int resumeWindow;

    // Activity events
    @Override
    protected void create() {
        try {
            // Without this extra the screen still builds, but no player is created.
            fileName = getIntent().getStringExtra(Constants.FileName);

            fullScreen();
            setContentView(R.layout.guru_exo_play_video_layout);

            topContainer = findViewById(R.id.topContainer);

            setSkipButton();
            setRemainingButton();
            setSoundButton();
            fullScreenButton = (Button) findViewById(R.id.fullScreenButton);
            fullScreenButton.setOnClickListener(this);

            if (fileName != null) {
                playFile();
            }
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ExoVideoActivity", "create", ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    protected void releaseData() {

    }

    @Override
    protected void resume() {
        // While isPause is false, as before any pause, the existing player is left alone.
        if (isPause) {
            playFile();
            showButtons();
        }
        isPause = false;
    }

    @Override
    protected void pause() {
        isPause = true;
        try {
            if (player != null) {
                // Position is read before release, and a negative value is clamped to 0.
                resumeWindow = player.getCurrentWindowIndex();
                resumePosition = Math.max(0, player.getContentPosition());
                player.release();
            }

            // Clears pending close-button and handler callbacks so they do not fire while paused;
            // resume calls showButtons to bring the controls back.
            if (runnableShowClose != null) {
                handlerShowClose.removeCallbacks(runnableShowClose);
                runnableShowClose = null;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ExoVideoActivity", "pause", ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    protected void setVolumeLevel(float volume) {
        try {
            if (player != null) {
                player.setVolume(volume);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Methods
    private void playFile() {
        try {
            bandwidthMeter = new DefaultBandwidthMeter();
            // Passing the bandwidth meter as the transfer listener lets it observe the data
            // source's reads.
            mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);

            playerView = (PlayerView) findViewById(R.id.player_view);
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

            playerView.setUseController(false);
            playerView.setPlayer(player);
            playerView.setClickable(true);
            // Volume is 1.0 when sound is on and 0.0 when muted.
            setVolumeLevel(soundOn ? 1.0f : 0.0f);

            // The player prepares without playing; videoReady starts it once the player reports
            // ready.
            player.setPlayWhenReady(false);
            player.addListener(this);

            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

            // The video is read from local storage through a file Uri, so its data must already be
            // in the cache.
            String filePath = ResourceManager.getInstance().pathToFile(fileName);
            File file = new File(filePath);
            Uri uri = Uri.fromFile(file);

            ExtractorMediaSource mediaSource = new ExtractorMediaSource(uri, mediaDataSourceFactory, extractorsFactory, null, null);

            // When a resume window is known, the player seeks first, and prepare gets
            // resetPosition false so the seek is kept. After create resumeWindow still holds 0, so
            // the seek targets window 0 at 0 ms.
            boolean haveResumePosition = resumeWindow != -1;
            if (haveResumePosition) {
                player.seekTo(resumeWindow, resumePosition);
            }
            player.prepare(mediaSource, !haveResumePosition, false);
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ExoVideoActivity", "playFile", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Starts playback first, then runs VideoActivity's own ready handling.
     */
    @Override
    protected void videoReady() {
        try {
            player.setPlayWhenReady(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.videoReady();
    }

    /**
     * Milliseconds become seconds, so 12500 ms gives 12.5.
     */
    @Override
    protected float getCurrentTime() {
        try {
            if (player == null) {
                return 0;
            }
            return (float) player.getCurrentPosition() / 1000;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    @Override
    protected float getDuration() {
        try {
            if (player == null) {
                return 0;
            }
            return (float) player.getDuration() / 1000;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Remaining seconds are (duration - position) / 1000; for example, 30000 and 12500 ms give
     * 17.5.
     */
    @Override
    protected float getLeftTime() {
        try {
            long duration = player.getDuration();
            long position = player.getCurrentPosition();
            return (float) (duration - position) / 1000;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    //Implemented listener methods.
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * videoReady runs on every callback that reports STATE_READY. On STATE_ENDED,
     * skipOrFinishPlaying is set before the listener is told playback finished.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        try {
            if (playbackState == Player.STATE_READY) {
                videoReady();
            }
            if (playbackState == Player.STATE_ENDED) {
                skipOrFinishPlaying = true;
                if (getListener() != null) {
                    getListener().finishedPlaying();
                }
            }
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ExoVideoActivity", "onPlayerStateChanged", ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    /**
     * The error is logged as an Info event, with its type and message when present. The listener
     * gets errorPlayVideo, and the player is not released here.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.log("[ExoVideoActivity][onPlayerError] Some error when play");
        String msgProfile = "Some error when play";
        if (error != null) {
            msgProfile += ": Type = " + String.valueOf(error.type) + " Message = " + error.getMessage();
        }
        Profiling.sendEvent("Info", "ExoVideoActivity", "onPlayerError", msgProfile);
        if (getListener() != null) {
            getListener().errorPlayVideo();
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {
    }
}
