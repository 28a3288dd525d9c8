/*
 * Fetches one video ad from the server, downloads its images and video file, plays it full screen,
 * then shows a post-video screen and reports each stage through the invoker and the owning
 * listener. cache() and show() queue requestAd on a single-thread executor; the response goes to
 * loadAdResource, the ArrayLoaderHelper downloads the images, finishLoadingResources hands the
 * video URL to PlayerController, and playerControllerPrepared either reports the ad as cached or
 * starts playback. Network work, delayed retries and click requests run on the executor, while
 * player and screen work is posted to the main thread through uiHandler. The boolean flags are
 * shared by both threads and by the player and post-screen callbacks. Closing ends in
 * didHidePostVideo, which releases the reserved files and calls destroy(), so one controller
 * serves one ad lifecycle.
 */
package com.mivetro.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.mivetro.AdError;
import com.mivetro.constants.AdType;
import com.mivetro.constants.Constants;
import com.mivetro.constants.HTTPStatusConstants;
import com.mivetro.profiling.DeviceInfoHelper;
import com.mivetro.profiling.Profiling;
import play.war.backoffice.utilities.ActivityFactory;
import play.war.backoffice.utilities.ActivityResumeListener;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.InvokeListenerMethods;
import com.mivetro.utilities.JsonEscape;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.analytics.EventSender;
import com.mivetro.utilities.analytics.tracking.TrackEventsManager;
import com.mivetro.utilities.net.HTTPRequest;
import play.war.backoffice.net.ResponceEntity;
import com.mivetro.utilities.resources.ArrayLoaderHelper;
import com.mivetro.utilities.resources.DownloadFileInfo;
import com.mivetro.utilities.resources.IArrayLoaderHelperListener;
import com.mivetro.utilities.resources.LoadError;
import com.mivetro.utilities.resources.ReserveManager;
import com.mivetro.utilities.resources.ResourceManager;
import com.mivetro.video.playvideo.PlayerController;
import com.mivetro.video.playvideo.PlayerControllerListener;
import com.mivetro.video.postvideo.PostVideoController;
import com.mivetro.video.postvideo.PostVideoControllerListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Implements four callback interfaces: image download results arrive from ArrayLoaderHelper,
 * playback events from PlayerController, post-screen events from PostVideoController, and app
 * resume events from ActivityFactory.
 */
public class VideoViewController
        implements IArrayLoaderHelperListener, PlayerControllerListener, PostVideoControllerListener, ActivityResumeListener {
    /**
     * A new helper is created for each ad in loadAdResource. isReadyAllResources asks it whether
     * all images have finished downloading.
     */
    private ArrayLoaderHelper loaderHelper;
    /**
     * Cache file names reserved with ReserveManager for the current ad. The list is null when
     * nothing is reserved; unreserveAllResources releases the names and sets it back to null.
     */
    private ArrayList<String> reservedNames;
    /**
     * Created in the constructor and reused for every request. destroy() sets it to null.
     */
    private PlayerController playerController;

    /**
     * True from the start of requestAd until isReadyAllResources succeeds or an error path clears
     * it. While it is set, cache(), show() and requestAd turn away new requests.
     */
    private boolean loading;
    /**
     * Set once all images are loaded and the player is prepared. Cleared when playback starts, so
     * a later show() fetches a new ad.
     */
    private boolean ready;
    /**
     * Set by show() and cleared when the window is hidden or force-destroyed.
     */
    private boolean requestShow;
    private boolean showing;
    /**
     * Makes sure videoDidCache is reported at most once, whether playerControllerPrepared or
     * finishLoadingFile reports it.
     */
    private boolean invokedCache;

    /**
     * Set when the post-video screen is closed. click() checks it so that a click response
     * arriving late does not open the target.
     */
    private boolean tapClose;
    /**
     * alreadySendTap becomes true once the server has accepted a clickAd request, and later taps
     * then skip the request. tapAd is true while a request is in flight.
     */
    private boolean alreadySendTap;
    private boolean tapAd;

    /**
     * Guards against handling a forced activity destruction twice. The two force-destroyed
     * callbacks call each other, and these flags stop the recursion.
     */
    private boolean postActivityDestroyed;
    private boolean videoActivityDestroyed;

    private PostVideoController postVideoController;

    /**
     * Set when a delayed retry finds the app not running. resume() then restarts the retry.
     */
    private boolean waitResumeForRequest;

    /**
     * Each counter allows one retry for its error kind. The second failure of the same kind is
     * reported as an error instead.
     */
    private int counterResGetError;
    private int counterResLoadError;
    /**
     * True while a requestAd task is queued or a retry is sleeping. cache() and show() refuse to
     * queue another request while it is set.
     */
    private boolean hasWaitedProcess;

    /**
     * Seconds or units from the "skipVideo" field, passed unchanged to the player. The value is -1
     * when the field is missing.
     */
    private int allowSkipAfter;
    private boolean soundEnable = true;

    private String placementName;
    /**
     * The server response for the current ad. Tracking URLs, click data, the target URL and the
     * video URL are all read from it.
     */
    private JSONObject jsonAd;

    private InvokeListenerMethods invoker;
    /**
     * listener is the owner and is told about hide and error events. invoker carries the public
     * callbacks keyed by placementName.
     */
    private VideoViewControllerListener listener;
    /**
     * A single thread, so requests, retry delays, click posts and redirect lookups run one after
     * another. A retry sleep therefore also delays a queued click request.
     */
    private ExecutorService service;
    private Handler uiHandler;

    /**
     * When true, a prepared video starts playing at once instead of being reported as cached.
     * show() sets it; repeatRequestAfterError clears it for an ad that failed while on screen.
     */
    private boolean showAfterCached;

    /**
     * Set when playback reaches its end. didHidePostVideo grants the reward only when it is true,
     * and loadAdResource resets it for each new ad.
     */
    private boolean isSuccessfulWatchVideo;

    /**
     * Each of these makes its analytics event fire at most once per controller.
     */
    private boolean sentWatchedAd = false;
    private boolean sentStartWatchingAd = false;

    /**
     * Refers to this object so that code inside anonymous Runnables, where this means the
     * Runnable, can register it as a resume listener.
     */
    private VideoViewController instance;

    /**
     * Error kinds passed to repeatRequestAfterError. NO_ERROR always retries, GET and LOAD errors
     * retry once each, and PARSE errors never retry.
     */
    private final int NO_ERROR = 0;
    private final int RES_GET_ERROR = 1;
    private final int RES_PARSE_ERROR = 2;
    private final int RES_LOAD_ERROR = 3;

    public String getPlacementName() {
        return placementName;
    }

    /**
     * Sent to the server as placementId and passed to every invoker callback.
     */
    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public void setListener(VideoViewControllerListener listener) {
        this.listener = listener;
    }

    public void setInvoker(InvokeListenerMethods invoker) {
        this.invoker = invoker;
    }

    /**
     * Handler is bound to the main looper, so anything posted through it runs on the UI thread
     * whatever thread posts it.
     */
    public VideoViewController() {
        playerController = new PlayerController();
        service = Executors.newSingleThreadExecutor();
        uiHandler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    /**
     * Preloads an ad without showing it. The call is ignored when an ad is already ready, loading,
     * showing or queued.
     */
    public void cache() {
        if (ready) {
            Log.log("[VideoViewController][cache] Warning: Invoke cache, when video is ready.");
            return;
        }

        if (loading) {
            Log.log("[VideoViewController][cache] Warning: Invoke cache twice, video now loading...");
            return;
        }

        if (this.showing) {
            Log.log("[VideoViewController][cache] Warning: Invoke cache, during video showing.");
            return;
        }

        if (hasWaitedProcess) {
            Log.log("[VideoViewController][cache] Warning: Has waiting process.");
            return;
        }

        try {
            // The flag is set before submit, so a second call made before the task starts is
            // rejected. The task clears it again before requesting.
            hasWaitedProcess = true;
            service.submit(new Runnable() {
                @Override
                public void run() {
                    hasWaitedProcess = false;

                    requestAd();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets showAfterCached and requestShow before checking whether a load is running. An ad
     * already loading is therefore played as soon as playerControllerPrepared sees it ready.
     */
    public void show() {
        if (showing) {
            Log.log("[VideoViewController][show] Warning: Invoke cache, during video showing.");
            return;
        }

        showAfterCached = true;
        requestShow = true;

        if (loading) {
            Log.log("[VideoViewController][show] Warning: Invoke cache twice, video now loading...");
            return;
        }

        if (hasWaitedProcess) {
            Log.log("[VideoViewController][show] Warning: Has waiting process.");
            return;
        }

        try {
            // An ad that is not ready is fetched first, and playback then starts from
            // playerControllerPrepared. A ready ad is played straight away.
            if (!ready) {
                hasWaitedProcess = true;
                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        hasWaitedProcess = false;

                        requestAd();
                    }
                });
            } else {
                showReadyVideo();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isRequestShow() {
        return requestShow;
    }

    /////////////////////////////////////////////////////////////////////////
    // private methods
    /////////////////////////////////////////////////////////////////////////
    private void requestAd() {
        try {
            // Any pending wait for resume is cleared, because this request is the one that wait
            // was for.
            waitResumeForRequest = false;
            if (loading) {
                Log.log("[VideoViewController][requestAd] Cancel, loading...");
                return;
            }

            loading = true;

            Log.log("[VideoViewController][requestAd] Request Video Ad");

            JSONObject getVideo = new JSONObject();
            getVideo.put("appId", Configuration.getInstance().getAppID());
            getVideo.put("randomUID", Configuration.getInstance().getRandomUID());
            getVideo.put("placementId", placementName);
            getVideo.put("orientation", Configuration.getInstance().getCurrentOrientation());
            getVideo.put("isMobileNetwork", Configuration.getInstance().isMobileNetwork());

            JSONObject request = new JSONObject();
            request.put("getVideo", getVideo);

            ResponceEntity responce = HTTPRequest.sendRequest(request.toString());

            // A missing response, a status other than OK or an empty body all count as a GET
            // error. The first such error retries after a delay and the second reports
            // NoConnectionToServer.
            if (responce == null || responce.code != HTTPStatusConstants.OK || responce.data == null) {
                Log.log("[VideoViewController][requestAd] Error request video ad.");

                repeatRequestAfterError(RES_GET_ERROR);
                return;
            }

            loadAdResource(responce.data);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "requestAd", e.getMessage());
            Log.log("[VideoViewController][requestAd] Error! " + e.getMessage());
            repeatRequestAfterError(RES_GET_ERROR);
        }
    }

    /**
     * Returns true only for a non-null object that has both a "videoURL" and an "imageURL" key.
     * The values themselves are not inspected.
     */
    private boolean isValid(JSONObject json) {
        if (json == null) {
            return false;
        }

        try {
            if (!json.has("videoURL")) {
                return false;
            }

            if (!json.has("imageURL")) {
                return false;
            }
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "VideoViewController", "isValid", ex.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Reads playback options from the ad, reserves its files and starts downloading the images.
     * The video file is fetched later, in finishLoadingResources.
     */
    private void loadAdResource(JSONObject data) {
        try {
            if (data == null) {
                Profiling.sendEvent("Info", "VideoViewController", "loadAdResource", "Error! Json Ad can't equals nil.");
                Log.log("[VideoViewController][loadAdResource] Error! Json Ad can't equals nil.");
                repeatRequestAfterError(RES_PARSE_ERROR);
                return;
            }

            // Each new ad starts without a reward until finishedPlaying runs.
            isSuccessfulWatchVideo = false;
            jsonAd = data;

            // A server-side "error" field ends loading without a retry. Its integer is used as an
            // index into AdError.values(); for example, 2 selects the third constant. An index out
            // of range throws and ends in the parse-error path below.
            if (data.has("error")){
                loading = false;
                ready = false;
                showing = false;
                showAfterCached = false;
                requestShow = false;
                int errorCode = data.getInt("error");
                AdError error = AdError.values()[errorCode];
                if (this.invoker != null) {
                    this.invoker.videoDidFailToLoad(placementName, error);
                }
                return;
            }

            if (data.has("skipVideo")){
                allowSkipAfter = data.getInt("skipVideo");
            }
            else {
                allowSkipAfter = -1;
            }

            // A missing "soundEnable" field means sound stays on.
            if (data.has("soundEnable")){
                soundEnable = data.getBoolean("soundEnable");
            }
            else {
                soundEnable = true;
            }

            // Options are pushed to the player before it is prepared in loadVideoFile.
            playerController.setSoundEnable(soundEnable);
            playerController.setAllowSkipAfter(allowSkipAfter);


            // The names are reserved before any download starts, and any previous ad's
            // reservations are released first.
            reserveAllResources(data);
            loaderHelper = new ArrayLoaderHelper();
            loaderHelper.setListener(this);
            {
                // "imageURL" is required. getString throws when the key is missing, which reports
                // ErrorNoAds through the catch below.
                String url = data.getString("imageURL");
                loaderHelper.addNewForLoad(url, false);
            }

            {
                // The currency icon is optional and is downloaded only when motivationInfo carries
                // it.
                if (data.has("motivationInfo")) {
                    JSONObject motivationInfo = data.getJSONObject("motivationInfo");
                    if (motivationInfo.has("currencyIconURL")) {
                        String url = motivationInfo.getString("currencyIconURL");
                        loaderHelper.addNewForLoad(url, false);
                    }
                }
            }

            {
                // The close, sound-off and sound-on button images come from Configuration and are
                // downloaded with every ad.
                String url = Configuration.getInstance().getCloseButtonURL();
                loaderHelper.addNewForLoad(url, false);
            }

            {
                String url = Configuration.getInstance().getSoundOffButtonURL();
                loaderHelper.addNewForLoad(url, false);
            }

            {
                String url = Configuration.getInstance().getSoundOnButtonURL();
                loaderHelper.addNewForLoad(url, false);
            }

            // Completion arrives in finishLoadingResources, and failure in
            // errorLoadingResourcesByHelper.
            loaderHelper.startLoad();
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "loadAdResource", e.getMessage());
            Log.log("[VideoViewController][loadAdResource] Error loading = " + e.getMessage());
            repeatRequestAfterError(RES_PARSE_ERROR);
        }
    }

    private void loadVideoFile(JSONObject data) {
        try {
            String url = data.getString("videoURL");
            if (url == null) {
                repeatRequestAfterError(RES_PARSE_ERROR);
                return;
            }

            // Uses the same URL-to-name conversion as reserveAllResources and isDownloadedFile, so
            // all three refer to the same cache file.
            String fileName = ResourceManager.convertURLToFileName(url);

            // The listener is set before prepare, so that playerControllerPrepared and the other
            // playback callbacks reach this controller.
            playerController.setListener(this);
            playerController.prepareFromURL(url, fileName);
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "VideoViewController", "loadVideoFile", ex.getMessage());
            Log.log("[VideoViewController][loadVideoFile] Error load video file = " + ex.getMessage());
            repeatRequestAfterError(RES_PARSE_ERROR);
        }
    }

    /**
     * Sends the start-watching event and hits the ad's "trackingViewUrl" at most once. adId stays
     * null when the ad has none.
     */
    private void sendStartWatchingAd() {
        if (sentStartWatchingAd) return;

        sentStartWatchingAd = true;

        try {
            String adId = null;
            if (jsonAd.has("adId")) {
                adId = jsonAd.getString("adId");
            }

            EventSender.getInstance().sendStartWatchingAd(placementName, adId, AdType.Video);

            trackEventWithKey("trackingViewUrl");
        }
        catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "sendStartWatchingAd", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Each source sits in its own try block, so a missing image or video URL does not stop the
     * other names from being reserved. Null or empty names are collected but skipped when
     * reserving.
     */
    private void reserveAllResources(JSONObject data) {
        if (reservedNames != null) {
            unreserveAllResources();
        }

        reservedNames = new ArrayList<>();

        try {
            String url = data.getString("imageURL");
            String fileName = ResourceManager.convertURLToFileName(url);
            reservedNames.add(fileName);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "reserveAllResources", e.getMessage());
            Log.log("[VideoViewController][reserveAllResources] Hasn't post image");
        }

        try {
            if (data.has("motivationInfo")) {
                JSONObject motivationInfo = data.getJSONObject("motivationInfo");
                if (motivationInfo.has("currencyIconURL")) {
                    String url = motivationInfo.getString("currencyIconURL");
                    String fileName = ResourceManager.convertURLToFileName(url);
                    reservedNames.add(fileName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String closeButtonURL = Configuration.getInstance().getCloseButtonURL();
            String fileName = ResourceManager.convertURLToFileName(closeButtonURL);
            reservedNames.add(fileName);

            String soundOffButtonURL = Configuration.getInstance().getSoundOffButtonURL();
            fileName = ResourceManager.convertURLToFileName(soundOffButtonURL);
            reservedNames.add(fileName);

            String soundOnButtonURL = Configuration.getInstance().getSoundOnButtonURL();
            fileName = ResourceManager.convertURLToFileName(soundOnButtonURL);
            reservedNames.add(fileName);

            try {
                String url = data.getString("videoURL");
                fileName = ResourceManager.convertURLToFileName(url);
                reservedNames.add(fileName);
            } catch (Exception e) {
                Profiling.sendEvent("Error", "VideoViewController", "reserveAllResources", "Hasn't video. Message = " + e.getMessage());
                Log.log("[VideoViewController][reserveAllResources] Hasn't video");
            }

            for (int i = 0; i < reservedNames.size(); i++) {
                String name = reservedNames.get(i);
                if (name == null || name.isEmpty()) {
                    continue;
                }

                ReserveManager.getInstance().reserve(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each name is unreserved and its link removed from ResourceManager before the list is
     * dropped.
     */
    private void unreserveAllResources() {
        try {
            for (int i = 0; i < reservedNames.size(); i++) {
                String name = reservedNames.get(i);
                if (name == null || name.isEmpty()) {
                    continue;
                }

                ReserveManager.getInstance().unReserve(name);
                ResourceManager.getInstance().removeLink(name);
            }

            if (reservedNames != null) {
                reservedNames.clear();
                reservedNames = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the references held for the ad and stops the executor. shutdown() lets queued tasks
     * finish but accepts no new ones.
     */
    private void destroy() {
        try {
            listener = null;
            playerController = null;

            if (postVideoController != null) {
                postVideoController.setListener(null);

                postVideoController = null;
            }

            if (loaderHelper != null) {
                loaderHelper.setListener(null);

                loaderHelper = null;
            }

            jsonAd = null;

            if (service != null) {
                service.shutdown();
                service = null;
            }

            if (uiHandler != null) {
                // Removes every pending runnable posted through this handler, so queued UI steps
                // that have not yet run are discarded.
                uiHandler.removeCallbacksAndMessages(null);
            }

            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while the app is not running. Otherwise playback is started on the main thread.
     */
    private void showWindow() {
        if (!ActivityFactory.getInstance().isRunning()) {
            Log.log("[VideoViewController][showWindow] App don't running");
            return;
        }

        try {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        playerController.play();

                        // The flags change only after play() returns without throwing. ready is
                        // cleared so that a later show() fetches a new ad instead of replaying
                        // this one.
                        showing = true;
                        showAfterCached = true;
                        ready = false;

                        sendStartWatchingAd();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flags are cleared and videoWindowWillClose is sent on the calling thread. Both views are
     * then closed on the main thread, and listener.hide is called without waiting for that post to
     * run.
     */
    private void hideWindow() {
        showing = false;
        requestShow = false;

        try {
            if (invoker != null) {
                invoker.videoWindowWillClose(this.placementName);
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        playerController.closeView();
                        postVideoController.closeView();
                    } catch (Exception ex) {
                        Profiling.sendEvent("Error", "VideoViewController", "hideWindow", ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            });

            if (listener != null) {
                listener.hide(this);
            }
        } catch (Exception ex) {
            Log.log("[VideoViewController][hideWindow] exception = " + ex.getMessage());
        }
    }

    /**
     * The outer check avoids posting when the screen already exists. The check inside the post
     * covers calls that race each other.
     */
    private void showPostVideoView() {
        if (postVideoController != null) {
            return;
        }

        try{
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Created on the main thread, which is where the post-video screen must be
                    // built. Two close-together calls can each post a create, so the check is
                    // repeated here.
                    if (postVideoController != null) {
                        return;
                    }

                    postVideoController = new PostVideoController(jsonAd);
                    postVideoController.setListener(VideoViewController.this);
                    postVideoController.show();

                    // videoDidDismiss is reported only once the post-video screen has been created
                    // and shown.
                    if (invoker != null){
                        invoker.videoDidDismiss(placementName);
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when every image has downloaded and the player is prepared. As a side effect it
     * clears loading, which opens the way for new requests.
     */
    private boolean isReadyAllResources() {
        try {
            if (loaderHelper == null || !loaderHelper.isLoaded()) {
                return false;
            }

            if (!playerController.isPrepared()) {
                return false;
            }

            loading = false;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Example: a first RES_GET_ERROR moves counterResGetError from 0 to 1 and retries after
     * Constants.DelayRepeatRequest; a second one reports NoConnectionToServer and stops. resume()
     * passes NO_ERROR, which always retries.
     */
    private void repeatRequestAfterError(int error) {
        if (!isNeedToRepeat(error)) {
            // No retry follows, so loading is cleared for the next cache() or show().
            loading = false;
            return;
        }

        // An ad that fails during playback is not shown again automatically when the retry
        // succeeds.
        if (showing) {
            showAfterCached = false;
        }

        loading = false;
        ready = false;
        showing = false;

        // Holds off cache() and show() for the whole delay, not just until the task starts.
        hasWaitedProcess = true;

        try {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sleeps on the single executor thread, so other queued tasks wait for
                        // this delay.
                        Thread.sleep(Constants.DelayRepeatRequest);

                        hasWaitedProcess = false;

                        // When the app is in the background, the retry is deferred: this
                        // controller registers for resume, and resume() starts a fresh delayed
                        // retry.
                        if (!ActivityFactory.getInstance().isRunning()) {
                            waitResumeForRequest = true;

                            ActivityFactory.getInstance().addResumeListener(instance);
                        } else {
                            requestAd();
                        }
                    } catch (Exception e) {
                        Profiling.sendEvent("Error", "VideoViewController", "repeatRequestAfterError", e.getMessage());
                        Log.log("[VideoViewController][repeatRequestAfterError] Exception: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether to retry and reports the final error to the listener, which must be set at
     * that point. The counters are never reset, so each kind retries once for the life of the
     * controller.
     */
    private boolean isNeedToRepeat(int error) {
        switch (error) {
            case NO_ERROR:
                break;
            case RES_GET_ERROR:
                if (counterResGetError > 0) {
                    listener.error(this, AdError.NoConnectionToServer);
                    return false;
                }

                counterResGetError++;
                break;
            case RES_PARSE_ERROR:
                listener.error(this, AdError.ErrorNoAds);

                return false;
            case RES_LOAD_ERROR:
                if (counterResLoadError > 0) {
                    listener.error(this, AdError.NoConnectionToServer);
                    return false;
                }

                counterResLoadError++;
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Clears tapClose so that clicks during this showing are not dropped by click().
     */
    private void showReadyVideo() {
        tapClose = false;
        showWindow();
    }

    /////////////////////////////////////////////////////////////////////////
    // IArrayLoaderHelperListener
    /////////////////////////////////////////////////////////////////////////
    @Override
    public void finishLoadingResources(ArrayList<DownloadFileInfo> loadedFiles) {
        loadVideoFile(jsonAd);
    }

    @Override
    public void errorLoadingResourcesByHelper(LoadError error) {
        // Any other load error gets one retry, and a second load error is reported as
        // NoConnectionToServer.
        try{
            // Lack of disk space cannot be fixed by a retry, so the error is reported and this
            // controller is torn down, releasing its reserved files first.
            if (error == LoadError.ErrorNoFreeSpace) {
                listener.error(this, AdError.ErrorNoFreeDiskSpace);

                unreserveAllResources();
                destroy();
            } else {
                repeatRequestAfterError(RES_LOAD_ERROR);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void tapCloseView() {
        try {
            playerController.stop();

            showPostVideoView();
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "tapCloseView", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void videoWindowWillDisplay() {
        if (invoker != null) {
            invoker.videoWindowWillDisplay(placementName);
        }
    }

    @Override
    public void didShowView() {
        if (invoker != null) {
            invoker.videoWindowDidDisplay(placementName);
        }
    }

    @Override
    public void finishedPlaying() {
        isSuccessfulWatchVideo = true;

        try{
            String adId = null;
            if (jsonAd.has("adId")){
                adId = jsonAd.getString("adId");
            }

            if (!sentWatchedAd) {
                sentWatchedAd = true;

                EventSender.getInstance().sendWatchedAd(placementName, adId, AdType.Video);
            }
        }
        catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "finishedPlaying", e.getMessage());
            e.printStackTrace();
        }

        showPostVideoView();
    }

    @Override
    public void playerControllerPrepared() {
        try{
            if (isReadyAllResources()) {
                ready = true;
            }

            // Example: after cache() alone, showAfterCached is false, so videoDidCache fires here
            // if the video file is already fully on disk; otherwise finishLoadingFile fires it
            // later. After show(), no cache event is sent and showWindow runs.
            if (!showAfterCached && !invokedCache && isDownloadedFile()) {
                invokedCache = true;

                if (invoker != null){
                    invoker.videoDidCache(placementName);
                }
            }

            if (isReadyAllResources() && showAfterCached) {
                showWindow();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finishLoadingFile() {
        try {
            if (ready && !showAfterCached && !invokedCache && isDownloadedFile()) {
                invokedCache = true;

                if (invoker != null){
                    invoker.videoDidCache(placementName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void videoActivityForceDestroyed() {
        try{
            if (videoActivityDestroyed){
                return;
            }

            videoActivityDestroyed = true;

            if (postVideoController == null){
                if (invoker != null){
                    invoker.videoDidDismiss(placementName);
                }

                postActivityForceDestroyed();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks ResourceManager whether the ad's video file is completely stored. Returns false when
     * jsonAd has no "videoURL" or the lookup throws.
     */
    private boolean isDownloadedFile() {
        try {
            String url = jsonAd.getString("videoURL");

            String fileName = ResourceManager.convertURLToFileName(url);

            return ResourceManager.getInstance().isLoaded(fileName);
        } catch (Exception e) {
            Profiling.sendEvent("Error", "VideoViewController", "reserveAllResources", "Hasn't video. Message = " + e.getMessage());
            Log.log("[VideoViewController][reserveAllResources] Hasn't video");
        }

        return false;
    }

    @Override
    public void errorPlayingVideo(int error) {
        if (showing) {
            showPostVideoView();
        } else {
            repeatRequestAfterError(RES_LOAD_ERROR);
        }
    }

    @Override
    public void tapClosePostVideo() {
        tapClose = true;

        hideWindow();
    }

    @Override
    public void postActivityForceDestroyed() {
        try{
            if (postActivityDestroyed){
                return;
            }

            if (!videoActivityDestroyed){
                videoActivityForceDestroyed();
            }

            postActivityDestroyed = true;
            showing = false;
            requestShow = false;

            if (invoker != null) {
                invoker.videoWindowWillClose(placementName);
            }

            if (listener != null) {
                listener.hide(this);
            }

            didHidePostVideo();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void tapTarget() {
        try {
            if (alreadySendTap) {
                click();
                return;
            }

            if (tapAd) {
                Log.log("Already sent clickAd to the server, wait response.");
                return;
            }

            tapAd = true;

            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject clickAd = new JSONObject();
                        clickAd.put("appId", Configuration.getInstance().getAppID());
                        clickAd.put("randomUID", Configuration.getInstance().getRandomUID());
                        clickAd.put("appUserId", Configuration.getInstance().getAppUserId());
                        clickAd.put("placementId", placementName);
                        // The ad type is sent as its enum ordinal.
                        clickAd.put("adType", AdType.Video.ordinal());

                        if (jsonAd.has("clickId")){
                            clickAd.put("clickId", jsonAd.getString("clickId"));
                        }

                        // Device strings are JSON-escaped and then URL-encoded. When encode
                        // returns null, JSONObject.put leaves the key out.
                        clickAd.put("deviceModel", encode(DeviceInfoHelper.getDeviceModel()));
                        clickAd.put("deviceManufacturer", encode(DeviceInfoHelper.getDeviceManufacturer()));
                        clickAd.put("osVersion", encode(DeviceInfoHelper.OSVersion()));

                        if (jsonAd.has("adId")){
                            clickAd.put("adId", jsonAd.getString("adId"));
                        }

                        JSONObject clickAdRequest = new JSONObject();
                        clickAdRequest.put("clickAd", clickAd);

                        Log.log("[VideoViewController][tapTarget] Send click to server");
                        ResponceEntity responce = HTTPRequest.sendRequest(clickAdRequest.toString());

                        if (responce == null || responce.code != HTTPStatusConstants.OK) {
                            Log.log("[VideoViewController][tapTarget] Error request click ad.");

                            tapAd = false;

                            return;
                        }

                        alreadySendTap = true;
                        tapAd = false;
                        // Runs on the executor thread once the server has accepted the click.
                        click();
                    }
                    catch (Exception e) {
                        tapAd = false;

                        Profiling.sendEvent("Error", "VideoViewController", "tapTarget", e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the click and opens the ad's "targetURL". Nothing happens when the post-video screen
     * has already been closed or the app is not running.
     */
    private void click() {
        if (tapClose) {
            Log.log("[VideoViewController][click] Receive responce from server on clickAd request, but video already closed.");

            return;
        }

        try {
            if (!ActivityFactory.getInstance().isRunning()) {
                Log.log("[VideoViewController][click] App don't running");

                return;
            }

            if (invoker != null) {
                invoker.videoPostViewDidClick(placementName);
            }

            try {
                String targetURL = jsonAd.getString("targetURL");
                Log.log("APIKeys.TargetURL = " + targetURL);

                // Links matching isAppsFlyerLink may first be resolved through one redirect hop in
                // getLinkToStore. All other links open directly.
                if (isAppsFlyerLink(targetURL)) {
                    getLinkToStore(targetURL);
                } else {
                    sendActionViewIntent(targetURL);
                }

                // The click tracking URL is hit only after the target was opened without an
                // exception.
                trackEventWithKey("trackingClickUrl");
            } catch (Exception ex) {
                Profiling.sendEvent("Error", "VideoViewController", "tapTarget", ex.getMessage());
                Log.log("[VideoViewController][tapTarget] Error open target URL: " + ex.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void didHidePostVideo() {
        try {
            unreserveAllResources();
            this.destroy();

            if (invoker != null) {
                invoker.videoWindowDidClose(placementName);
            }

            if (isSuccessfulWatchVideo) {
                if (invoker != null) {
                    invoker.videoReceiveReward(placementName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /////////////////////////////////////////////////////////////////////////
    // ActivityResumeListener
    /////////////////////////////////////////////////////////////////////////
    @Override
    public void resume() {
        try {
            ActivityFactory.getInstance().removeResumeListener(instance);

            if (waitResumeForRequest){
                waitResumeForRequest = false;

                repeatRequestAfterError(NO_ERROR);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A plain substring test on the whole URL; null gives false.
     */
    private boolean isAppsFlyerLink(String url) {
        if (url == null){
            return false;
        }

        String preUrl = "app.appsflyer.com";

        return url.contains(preUrl);
    }

    /**
     * Unless the ad sets "dontOverrideRedirect", the URL is requested on the executor without
     * following redirects. Example: a 302 reply with a Location header opens that location. Any
     * other status, an empty Location or an exception opens the original URL.
     */
    private void getLinkToStore(final String url) {
        if (dontOverrideRedirection()) {
            sendActionViewIntent(url);

            return;
        }

        service.submit(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(url).openConnection();

                    con.setInstanceFollowRedirects(false);
                    con.connect();

                    int responseCode = con.getResponseCode();

                    String targetUrl = url;

                    if (responseCode >= 300 && responseCode <= 308) {
                        String location = con.getHeaderField("Location");

                        if (location != null && location.length() > 0) {
                            targetUrl = location;
                        }
                    }

                    sendActionViewIntent(targetUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    Log.log("getLinkAndGoToStore exception = " + ex.getMessage());

                    sendActionViewIntent(url);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        });
    }

    /**
     * False when the key is missing or cannot be read as a boolean.
     */
    private boolean dontOverrideRedirection() {
        try {
            if (!jsonAd.has("dontOverrideRedirect")) {
                return false;
            }

            return jsonAd.getBoolean("dontOverrideRedirect");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Starts an ACTION_VIEW intent from the activity ActivityFactory currently holds. It is called
     * from the main thread and from the executor.
     */
    private void sendActionViewIntent(String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        ActivityFactory.getInstance().getCurrentActivity().startActivity(myIntent);
    }

    /**
     * Returns null for null input or when either the escaping or the encoding step throws.
     */
    private String encode(String text) {
        if (text == null) {
            return null;
        }

        try {
            text = JsonEscape.escape(text);

            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Requests the URL stored under the given key through TrackEventsManager. Nothing is sent when
     * the ad lacks that key.
     */
    private void trackEventWithKey(String key){
        try{
            if (jsonAd.has(key)) {
                String url = jsonAd.getString(key);

                TrackEventsManager.getInstance().sendEvent(url);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
