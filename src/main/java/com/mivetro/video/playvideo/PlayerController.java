/*
 * Gets a video file ready through ResourceManager, shows it in a video activity and passes events
 * on to a PlayerControllerListener. prepareFromURL reports ready at once for a saved file;
 * otherwise it queues the download with this object as listener. Progress and finish callbacks
 * then run checkLoadFile, which signals playerControllerPrepared once enough data is buffered.
 * play opens VideoActivity below Jelly Bean and ExoVideoActivity otherwise, passing videoFileName,
 * so prepareFromURL must come first; created then wires the new activity back to this controller.
 */
package com.mivetro.video.playvideo;

import android.app.Activity;
import android.os.Build;

import com.mivetro.constants.Constants;
import play.war.backoffice.utilities.ActivityFactory;
import play.war.backoffice.utilities.ActivityFactoryListener;
import com.mivetro.utilities.resources.FileInfoStatus;
import com.mivetro.utilities.resources.IDownloadListener;
import com.mivetro.utilities.resources.LoadError;
import com.mivetro.utilities.resources.ResourceManager;

import java.util.Hashtable;

public class PlayerController implements IDownloadListener, VideoActivityListener, ActivityFactoryListener {

    /**
     * Set once at construction, and true below API 16. It selects VideoActivity and the isReady
     * test for readiness.
     */
    private boolean oldAndroidVersion;
    private PlayerControllerListener listener;
    private VideoActivity activity;
    private String videoFileName;
    private int allowSkipAfter;
    /**
     * Bytes that must be loaded before a partial file counts as prepared on newer devices.
     * startLoading resets it for each download.
     */
    private int bufferedSize;
    private boolean soundEnable;
    /**
     * Set while a download is pending, so that checkLoadFile fires playerControllerPrepared only
     * once.
     */
    private boolean needPrepare;
    /**
     * Ensures the listener hears finishedPlaying at most once per prepareFromURL; stop also sets
     * it.
     */
    private boolean isFinishedPlaying;

    public PlayerController() {
        this.oldAndroidVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;

        bufferedSize = Constants.DefaultVideoBufferSize;

        soundEnable = true;
    }

    public void setListener(PlayerControllerListener listener) {
        this.listener = listener;
    }

    /**
     * A file that is already saved is reported prepared synchronously, without setting
     * needPrepare. Otherwise the signal comes later from checkLoadFile.
     */
    public void prepareFromURL(String url, String fileName) {
        isFinishedPlaying = false;
        this.videoFileName = fileName;
        try {
            if (ResourceManager.getInstance().isLoaded(fileName)) {
                if (listener != null) {
                    listener.playerControllerPrepared();
                }
            } else {
                needPrepare = true;
                ResourceManager.getInstance().loadUrl(url, fileName, this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isPrepared() {
        return isPreparedFile();
    }

    public void play() {
        createActivity();
    }

    public void setAllowSkipAfter(int allowSkipAfter) {
        this.allowSkipAfter = allowSkipAfter;
    }

    /**
     * Stored for the next activity and pushed to the current one if it is open.
     */
    public void setSoundEnable(boolean soundEnable) {
        this.soundEnable = soundEnable;
        try {
            if (activity != null) {
                activity.setSoundOn(soundEnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        isFinishedPlaying = true;
        try {
            ResourceManager.getInstance().cancelLoading(videoFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True for a fully saved file. For the file now downloading it means enough data: the isReady
     * flag on old devices, or more than bufferedSize bytes elsewhere. Any other queued file counts
     * as not prepared, because getLoadInfo returns null for it.
     */
    public boolean isPreparedFile() {
        if (videoFileName == null) {
            return false;
        }
        if (ResourceManager.getInstance().isLoaded(videoFileName)) {
            return true;
        }
        try {
            FileInfoStatus status = ResourceManager.getInstance().getLoadInfo(videoFileName);
            if (status != null) {
                if (isOldVersion()) {
                    return status.isReady;
                } else {
                    return (status.loadedSize > bufferedSize);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void createActivity() {
        try {
            if (listener != null) {
                listener.videoWindowWillDisplay();
            }
            Hashtable<String, String> parameters = new Hashtable<>();
            parameters.put(Constants.FileName, videoFileName);
            if (isOldVersion()) {
                ActivityFactory.getInstance().createActivity(VideoActivity.class, parameters, this);
            } else {
                ActivityFactory.getInstance().createActivity(ExoVideoActivity.class, parameters, this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // IDownloadListener Methods
    @Override
    public void startLoading(String fileName) {
        try {
            FileInfoStatus status = ResourceManager.getInstance().getLoadInfo(fileName);
            // Only the download that is starting has load info. Example: a fullSize of 2,000,000
            // with a percent of 0.25 gives a 500,000-byte threshold.
            if (status != null) {
                // Without a known full size, the buffer goes back to Constants.DefaultVideoBufferSize.
                if (status.fullSize > 0) {
                    // Esto es lo que se va a meter en buffer.
                    bufferedSize = (int) (status.fullSize * Constants.VideoBufferPercent);
                } else {
                    bufferedSize = Constants.DefaultVideoBufferSize;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Also runs the prepared check, so a file that finishes before crossing the threshold still
     * signals prepared.
     */
    @Override
    public void finishLoading(String fileName) {
        checkLoadFile();
        try {
            if (listener != null) {
                listener.finishLoadingFile();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ignored if the file is saved anyway. Otherwise any open activity is closed and code 0 is
     * reported for the download failure, while playback failures use 1.
     */
    @Override
    public void errorLoadingResource(String key, LoadError error) {
        try {
            if (ResourceManager.getInstance().isLoaded(videoFileName)) {
                // Correct case not calling listener.errorPlayingVideo
                return;
            }
            if (activity != null) {
                activity.destroy();
            }
            if (listener != null) {
                listener.errorPlayingVideo(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void receiveData(int progress) {
        // Each progress update checks the buffer threshold again.
        checkLoadFile();
    }

    private void checkLoadFile() {
        try {
            if ((needPrepare) && (isPreparedFile())) {
                needPrepare = false;
                if (listener != null) {
                    listener.playerControllerPrepared();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // VideoActivityListener methods
    @Override
    public void created(Activity activity) {
        try {
            if (!(activity instanceof VideoActivity)) {
                return;
            }
            this.activity = (VideoActivity) activity;
            this.activity.setListener(this);
            this.activity.setAllowSkipAfter(allowSkipAfter);
            this.activity.setSoundOn(soundEnable);
            if (listener != null) {
                listener.didShowView();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void tapCloseView() {
        try {
            if (listener != null) {
                listener.tapCloseView();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passed to the listener only the first time after prepareFromURL.
     */
    @Override
    public void finishedPlaying() {
        try {
            if (!isFinishedPlaying) {
                isFinishedPlaying = true;
                if (listener != null) {
                    listener.finishedPlaying();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void errorPlayVideo() {
        try {
            if (listener != null) {
                listener.errorPlayingVideo(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The activity releases its data before the listener is told.
     */
    @Override
    public void videoActivityForceDestroyed() {
        try {
            if (activity != null) {
                activity.releaseData();
            }
            if (listener != null) {
                listener.videoActivityForceDestroyed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dropping the reference means later setSoundEnable calls no longer reach the destroyed
     * activity.
     */
    public void closeView() {
        try {
            if (activity != null) {
                activity.destroy();
                activity = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Private methods.
    private boolean isOldVersion() {
        return oldAndroidVersion;
    }

}
