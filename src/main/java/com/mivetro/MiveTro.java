package com.mivetro;

import android.content.Context;
import android.os.Build;

import com.mivetro.constants.AdType;
import com.mivetro.constants.Constants;
import com.mivetro.constants.HTTPStatusConstants;
import com.mivetro.motivatedrewards.MotivatedRewardManager;
import com.mivetro.profiling.DeviceInfoHelper;
import com.mivetro.profiling.Profiling;
import play.war.backoffice.utilities.AdvertiseId;
import play.war.backoffice.utilities.ActivityFactory;
import play.war.backoffice.utilities.ActivityResumeListener;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.InvokeListenerMethods;
import com.mivetro.utilities.JsonEscape;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.WaitInfo;
import com.mivetro.utilities.analytics.EventSender;
import com.mivetro.utilities.analytics.tracking.TrackEventsManager;
import com.mivetro.utilities.net.HTTPRequest;
import play.war.backoffice.net.ResponceEntity;
import com.mivetro.utilities.resources.CacheManager;
import com.mivetro.utilities.resources.FileSavedValidator;
import com.mivetro.utilities.resources.ReserveManager;
import com.mivetro.utilities.resources.ResourceManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MiveTro Rewarded Video interface. <br>
 * To work with video you need to implement _IMiveTroListener_, 
 * then in your activity (where Video should be shown), call:
 * <blockquote><pre>
 * MiveTro.initialize(this, "YOUR_APP_ID");
 * MiveTro.setListener(listenerInstance);
 * MiveTro.cacheVideo(PLACEMENT_NAME);
 * </pre></blockquote>
 * where: <code>listenerInstance</code> - your implementation of _IMiveTroListener_
 * <br> <code>PLACEMENT_NAME</code> - your placement name on MiveTro dashboard
 * <br> If the SDK can't connect to the server, the listener is notified 
 * that the video failed to load.
 */
public class MiveTro implements ActivityResumeListener 
{
    private static MiveTro instance;
    private static boolean initializeInvoked;
    private static boolean failInit;
    
    private Context context;
    private String appId;
    private String error;
    private boolean initialized;
    private InvokeListenerMethods invoker;
    private ExecutorService service;
    private JSONObject initializationJson;
    private VideoManager videoManager;
    private MotivatedRewardManager motivatedRewardManager;
    private ArrayList<WaitInfo> waitingList = new ArrayList<WaitInfo>();
    private boolean loading;
    private static boolean waitRequestRewards;
    private boolean waitResumeForRequest;
    private int counterInitGetError;
    
    /**
     * Initialization of MiveTro SDK. This function requests initialization information from 
     * the server in the background.
     * This function must be called before others.
     * @param context Can be Activity, Application or Context.
     * @param appId application id received from our site, for example "YOUR_APP_ID"
     */
    public static void initialize(Context context, String appId) 
    {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) 
        {
            Log.warning("[MiveTro][initialize] Warning: MiveTro doesn't support " +
                                "Android versions earlier than 16!");
            return;
        }
        
        // Set before the try block, so the public methods stop rejecting calls even if the rest of
        // initialize throws.
        initializeInvoked = true;
        // A new initialize call clears an earlier connection failure. The retry counter is not
        // reset, so one more failure marks the new attempt as failed straight away.
        failInit = false;

        try 
        {
            Profiling.setSendProfilingEnabled(true);
            Profiling.appOpen(context);

            // Context and appId are assigned before init() submits its task, so the background
            // code reads the values set here. Calling initialize again overwrites them and starts
            // another initialization round.
            getInstance().context = context;
            getInstance().appId = appId;
            
            getInstance().init();
        } 
        catch (Exception e) 
        {
            Profiling.sendEvent("Error", "MiveTro", "initialize", e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Set MiveTro listener. All events will be received by listener methods. 
     * For this your class should implement IMiveTroListener, 
     * then to subscribe for events function should be called
     * @param listener Object to receive all events 
     */
    public static void setListener(IMiveTroListener listener) 
    {
        getInstance().invoker.setListener(listener);
    }
    
    /**
     * Start load video with placementName. 
     * MiveTro will load and cache file from server, 
     * and send notification in case of success or failure.
     * @param placementName Name of the placement, given to you in your account on our site.
     */
    public static synchronized void cacheVideo(String placementName) 
    {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) 
        {
            Log.warning("[MiveTro][cacheVideo] Warning: MiveTro doesn't support " +
                                     "Android versions earlier than 16!");
            return;
        }
        
        if (initializeInvoked == false) 
        {
            Log.warning("[MiveTro][cacheVideo] Error: MiveTro didn't initialized. " +
                               "\nPlease, Initialize MiveTro!");
            return;
        }

        // After both the first attempt and its single retry have failed, each cache request gets
        // an immediate failure callback instead of being queued.
        if (failInit == true) 
        {
            getInstance().invoker.videoDidFailToLoad(placementName, AdError.NoConnectionToServer);
            return;
        }

        MiveTro guru = getInstance();
        if (guru.error != null) 
        {
            Log.warning("[MiveTro] Error! Description: " + guru.error);
            return;
        }

        if (guru.initialized == true) 
        {
            guru.videoManager.cacheVideo(placementName);
        } 
        else 
        {
            // Queued until parseInitialization replays it, or until a second connection failure
            // reports it as failed to load.
            guru.waitingList.add(new WaitInfo(AdType.Video, placementName, false));
        }
    }
    
    /**
     * Check if video is already cached locally, 
     * and ready to be shown.
     * @param placementName Name of the placement, given to you in your account on our site.
     * @return true, if video cached and ready to be shown. 
     */
    public static boolean isReadyVideo(String placementName) 
    {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) 
        {
            Log.warning("[MiveTro][isReadyVideo] Warning: MiveTro doesn't support " +
                                  "Android versions earlier than 16!");
            return false;
        }
        
        if (initializeInvoked == false) 
        {
            Log.warning("[MiveTro][isReadyVideo] Error: MiveTro didn't initialized. " +
                               "\nPlease, Initialize MiveTro!");
            return false;
        }

        MiveTro guru = getInstance();
        if (guru.error != null) 
        {
            Log.warning("[MiveTro][isReadyVideo] Error! Description: " + guru.error);
            return false;
        }

        if (guru.initialized == true) 
        {
            return getInstance().videoManager.isReady(placementName);
        } 
        else 
        {
            return false;
        }
    }
    
    /**
     * Show video in full screen. 
     * If initialization is not finished yet, the request is queued 
     * and handled once it is.
     * @param placementName Name of the placement, given to you in your account on our site.
     */
    public static synchronized void showVideo(String placementName) 
    {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) 
        {
            Log.warning("[MiveTro][showVideo] Warning: MiveTro doesn't support " +
                                   "Android versions earlier than 16!");
            return;
        }
        
        if (initializeInvoked == false) 
        {
            Log.warning("[MiveTro][showVideo] Error: MiveTro didn't initialized. " +
                               "\nPlease, Initialize MiveTro!");
            return;
        }

        // As in cacheVideo, after both connection attempts have failed the show request fails at
        // once instead of being queued.
        if (failInit == true) 
        {
            getInstance().invoker.videoDidFailToLoad(placementName, AdError.NoConnectionToServer);
            return;
        }

        MiveTro guru = getInstance();
        if (guru.error != null) 
        {
            Log.warning("[MiveTro][showVideo] Error! Description: " + guru.error);
            return;
        }

        if (guru.initialized == true) 
        {
            // When isRequestShowWithout is true for the placement, the show request becomes a
            // cache request instead.
            if (guru.videoManager.isRequestShowWithout(placementName)) 
            {
                getInstance().videoManager.cacheVideo(placementName);
            } 
            else 
            {
                getInstance().videoManager.showVideo(placementName);
            }
        } 
        else 
        {
            // The true flag marks this as a show request; only the first such entry is shown when
            // the queue is replayed.
            guru.waitingList.add(new WaitInfo(AdType.Video, placementName, true));
        }
    }

    /**
     * Enable or disable log output.
     * This function could be called before _initialize_,
     * so it is not dependent on _initialize_. 
     * @param enableLogs Enable or disable log output.
     */
    public static void setLogEnable(boolean enableLogs) 
    {
        Log.enableLogs = enableLogs;
    }
    
    /**
     * Notify MiveTro about user purchase. 
     * @param amount purchase price
     * @param currency purchase currency
     * @param originalJson original purchase data
     * @param signature purchase data signature
     */
    public static void eventPurchase(final double amount, final String currency, final String originalJson,
                                     final String signature) 
    {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) 
        {
            Log.warning("[MiveTro][purchase] Warning: MiveTro doesn't support " +
                              "Android versions earlier than 16!");
            return;
        }
        
        if (initializeInvoked == false) 
        {
            Log.warning("[MiveTro][purchase] Error: MiveTro didn't initialized. " +
                               "\nPlease, Initialize MiveTro!");
            return;
        }

        // The error check runs inside the task, so it sees the state left by earlier tasks on the
        // same executor.
        getInstance().service.submit(new Runnable() 
        {
            public void run() 
            {
                try 
                {
                    MiveTro guru = getInstance();
                    if (guru.error != null) 
                    {
                        Log.warning("[MiveTro][purchase] Error! Description: " + guru.error);
                        return;
                    }

                    EventSender.getInstance().sendEventPurchase(amount, currency, originalJson, signature);
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Set unique user id. For example: you can set User Id after login.
     * @param appUserId user id in your application
     */
    public static void setAppUserId(final String appUserId) 
    {
        if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) 
        {
            Log.warning("[MiveTro][setAppUserId] Warning: MiveTro doesn't support " +
                             "Android versions earlier than 16!");
            return;
        }
        
        if (initializeInvoked == false) 
        {
            Log.warning("[MiveTro][setAppUserId] Error: MiveTro didn't initialized. " +
                               "\nPlease, Initialize MiveTro!");
            return;
        }

        getInstance().service.submit(new Runnable() 
        {
            public void run() 
            {
                try 
                {
                    MiveTro guru = getInstance();
                    if (guru.error != null) 
                    {
                        Log.warning("[MiveTro][setAppUserId] Error! Description: " + guru.error);
                        return;
                    }

                    Configuration.getInstance().setAppUserId(appUserId);
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * With this function you can request rewards for the user.
     * If initialization is not finished yet, the request is sent 
     * once it is.
     */
    public static synchronized void requestMotivatedRewards()
    {
        try
        {
            if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) 
            {
                Log.warning("[MiveTro][requestMotivatedRewards] Warning: MiveTro doesn't support " +
                                  "Android versions earlier than 16!");
                return;
            }
            
            if (initializeInvoked == false) 
            {
                Log.warning("[MiveTro][requestMotivatedRewards] Error: MiveTro didn't initialized. " +
                                   "\nPlease, Initialize MiveTro!");
                return;
            }

            // Before initialization finishes, only one pending rewards request is remembered,
            // however many times this is called.
            if (getInstance().initialized != true) 
            {
                waitRequestRewards = true;
                return;
            }
            
            getInstance().service.submit(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        getInstance().motivatedRewardManager.requestMotivatedRewards();
                    } 
                    catch (Exception e) 
                    { 
                        e.printStackTrace(); 
                    }
                }
            });
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * When user finished his work with reward (or reward expired), 
     * with this function you can remove it.
     * @param rewardIds Ids of the rewards to be removed. You get it during request reward
     */
    public static void removeMotivatedRewards(final String[] rewardIds)
    {
        try
        {
            if (Build.VERSION.SDK_INT < Constants.MinAndroidVersion) 
            {
                Log.warning("[MiveTro][removeMotivatedRewards] Warning: MiveTro doesn't support " +
                              "Android versions earlier than 16!");
                return;
            }
            
            if (initializeInvoked == false) 
            {
                Log.warning("[MiveTro][removeMotivatedRewards] Error: MiveTro didn't initialized. " +
                                   "\nPlease, Initialize MiveTro!");
                return;
            }

            getInstance().service.submit(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        // Not gated on initialized, unlike requestMotivatedRewards; it relies on
                        // init() having run earlier on the same executor.
                        getInstance().motivatedRewardManager.removeMotivatedRewards(rewardIds);
                    } 
                    catch (Exception e) 
                    { 
                        e.printStackTrace(); 
                    }
                }
            });
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Lazily creates the singleton along with its listener invoker and one worker thread. It is
     * not synchronized, so the first call should come from a single thread.
     */
    private static MiveTro getInstance() 
    {
        if (instance == null) 
        {
            instance = new MiveTro();
            instance.invoker = new InvokeListenerMethods();
            // One thread keeps network requests, retries and user calls strictly in submission
            // order.
            instance.service = Executors.newSingleThreadExecutor();
            EventSender.getInstance();
        }

        return instance;
    }
    
    /**
     * Work is queued on the single-thread executor, so it runs before any task submitted later by
     * the public methods, and those tasks find Configuration and the managers already initialized.
     */
    private void init() 
    {
        service.submit(new Runnable() 
        {
            public void run() 
            {
                try 
                {
                    Configuration.getInstance().initialize(context);
                    Configuration.getInstance().setAppId(appId);

                    EventSender.getInstance().initialize(context);
                    TrackEventsManager.getInstance().initialize(context);
                    ActivityFactory.getInstance().initialize(context);
                    ResourceManager.getInstance().initialize(context);
                    FileSavedValidator.getInstance().initialize(context);
                    ReserveManager.getInstance();
                    CacheManager.getInstance();

                    AdvertiseId.setContext(context);
                    // Created on the background thread. requestMotivatedRewards only submits its
                    // task once initialized is true, which happens after this line.
                    motivatedRewardManager = new MotivatedRewardManager(invoker);
                    
                    requestInitialization();
                } 
                catch (Exception e) 
                { 
                    e.printStackTrace(); 
                }
            }
        });
    }
    
    private void requestInitialization() 
    {
        try
        {
            service.submit(new Runnable() 
            {
                public void run() 
                {
                    // Cleared on each attempt so that a resume arriving after a retry has already
                    // started does not schedule a second one.
                    waitResumeForRequest = false;
                    // Guards against overlapping attempts; loading is reset in
                    // repeatRequestAfterError after the delay and when the retry limit is reached,
                    // so a successful request leaves it true and later calls return here.
                    if (loading == true) 
                    {
                        Log.log("[MiveTro][requestInitialization] Cancel, loading...");
                        return;
                    }

                    loading = true;
                    try 
                    {
                        JSONObject jsonInitialization = new JSONObject();
                        jsonInitialization.put("appId", Configuration.getInstance().getAppID());
                        
                        DeviceInfoHelper deviceInfo = Profiling.getDeviceInfo();

                        JSONObject deviceJson = new JSONObject();
                        deviceJson.put("platformId", deviceInfo.platformId());
                        deviceJson.put("randomUID", Configuration.getInstance().getRandomUID());
                        deviceJson.put("deviceId", deviceInfo.deviceId());
                        deviceJson.put("advertisingId", deviceInfo.advertisingId());
                        deviceJson.put("limitAdTracking", deviceInfo.limitAdTracking());
                        deviceJson.put("clientVersion", deviceInfo.clientVersion());
                        deviceJson.put("sdkVersion", Constants.SDKVersion);
                        deviceJson.put("deviceModel", encode(DeviceInfoHelper.getDeviceModel()));
                        deviceJson.put("deviceManufacturer", encode(DeviceInfoHelper.getDeviceManufacturer())); 
                        deviceJson.put("osVersion", encode(DeviceInfoHelper.OSVersion()));
                        deviceJson.put("dimensionX", deviceInfo.dimensionX());
                        deviceJson.put("dimensionY", deviceInfo.dimensionY());
                        deviceJson.put("ramSize", deviceInfo.ramSize());
                        deviceJson.put("gpuType", deviceInfo.GPUType());
                        deviceJson.put("language", deviceInfo.language());
                        deviceJson.put("bundleId", deviceInfo.bundleId());
                        deviceJson.put("referrer", encode(deviceInfo.referrer()));
                        deviceJson.put("appUserId", Configuration.getInstance().getAppUserId());

                        jsonInitialization.put("deviceInfo", deviceJson);
                        
                        Log.log("Referrer = " + deviceInfo.referrer());
                        
                        JSONObject json = new JSONObject();
                        json.put("getInitialization", jsonInitialization);

                        // The whole request runs on the single-thread executor, so loading,
                        // waitResumeForRequest and the retry counter are only touched from that
                        // one thread here. A null or non-200 response counts as one failure toward
                        // the retry limit.
                        ResponceEntity responce = HTTPRequest.sendRequest(json.toString());
                        if (responce.code == HTTPStatusConstants.OK && responce.data != null) 
                        {
                            parseInitialization(responce.data);
                        } 
                        else 
                        {
                            Log.log("[MiveTro][requestInitialization] Error request initialization.");
                            if (isNeedToRepeatInitRequest()) 
                            {
                                repeatRequestAfterError();
                            }
                        }
                    } 
                    catch (Exception e) 
                    {
                        Log.log("[MiveTro][requestInitialization] Error request initialization.");
                        if (isNeedToRepeatInitRequest()) 
                        {    
                            repeatRequestAfterError();
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void parseInitialization(JSONObject json) 
    {
        initializationJson = json;
        if (initializationJson == null) 
        {
            return;
        }

        try 
        {
            if (initializationJson.has("newURL")) 
            {
                String newUrl = initializationJson.getString("newURL");
                if (newUrl.equals(Configuration.getInstance().getServerURL()) == false) 
                {
                    // A changed server URL is not treated as an error and does not touch the retry
                    // counter; the request is repeated against the new URL after the retry delay.
                    // If the server keeps returning a different URL, this repeats without limit.
                    initializationJson = null;

                    Configuration.getInstance().setServerURL(newUrl);
                    repeatRequestAfterError();
                    return;
                }
            }
            
            if (initializationJson.has("error")) 
            {
                // A non-empty error string stops initialization for good: initialized stays false,
                // and every public entry point that checks error logs it and returns. Queued
                // placements stay in waitingList and never receive a callback. An empty one is no
                // error.
                String initError = initializationJson.getString("error");
                if (initError != null && initError.length() > 0) 
                {
                    error = initError;
                    return;
                }
            }
            
            // The managers are told about the connection only after the URL and error checks pass,
            // so a redirect or server error never counts as a successful connection.
            EventSender.getInstance().serverConnected();
            TrackEventsManager.getInstance().serverConnected();
            videoManager = new VideoManager(invoker);

            if (initializationJson.has("removeFiles")) 
            {
                JSONArray resArray = initializationJson.getJSONArray("removeFiles");
                for (int i=0; i < resArray.length(); i++) 
                {
                    String fileName = ResourceManager.convertURLToFileName(resArray.getString(i));

                    // Unreserve the file so that it can be removed.
                    ReserveManager.getInstance().unReserveAll(fileName);
                    ResourceManager.getInstance().removeFile(fileName);
                }
            }
            
            if (initializationJson.has("closeButtonURL")) 
            {
                String closeButtonURL = initializationJson.getString("closeButtonURL");
                Configuration.getInstance().setCloseButtonURL(closeButtonURL);
            }
            if (initializationJson.has("soundOnButtonURL")) 
            {
                String soundOnButtonURL = initializationJson.getString("soundOnButtonURL");
                Configuration.getInstance().setSoundOnButtonURL(soundOnButtonURL);
            }
            if (initializationJson.has("soundOffButtonURL")) 
            {
                String soundOffButtonURL = initializationJson.getString("soundOffButtonURL");
                Configuration.getInstance().setSoundOffButtonURL(soundOffButtonURL);
            }

            // The class lock is the one cacheVideo, showVideo and requestMotivatedRewards hold, so
            // no request is queued on waitingList or waitRequestRewards while it is replayed.
            synchronized (MiveTro.class)
            {
                // Set before the queued requests are replayed, because showVideo and cacheVideo queue
                // again while initialized is false. Flipping it after the loop would add the replayed
                // requests back onto waitingList.
                initialized = true;
            
                // Only the first queued show request is shown, the rest are cached.
                boolean showInvoked = false;
                // waitingList is not cleared here. Entries without the show flag and every show
                // request after the first are cached, so several queued show requests give a single
                // full-screen video.
                for (WaitInfo info : waitingList) 
                {
                    if (info.adType == AdType.Video) 
                    {
                        if (info.show == true && showInvoked == false) 
                        {
                            showInvoked = true;
                            showVideo(info.placementName);
                        }
                        else 
                        {
                            cacheVideo(info.placementName);
                        }
                    }
                }
            
                // The flag is static and can be set before this instance finishes initializing;
                // clearing it first keeps the rewards request from being sent twice.
                if (waitRequestRewards == true)
                {
                    waitRequestRewards = false;
                    requestMotivatedRewards();
                }
            }
        } 
        catch (Exception e) 
        { 
            e.printStackTrace(); 
        }
    }
    
    private void repeatRequestAfterError() 
    {
        try
        {
            service.submit(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        // Sleeps on the single executor thread, so purchase events, user id
                        // changes and reward calls submitted meanwhile wait until the delay ends.
                        Thread.sleep(Constants.DelayRepeatRequest);
                        loading = false;
                        
                        // Retries only while an activity is running; otherwise this object
                        // registers itself and waits for resume(), so no request is sent while the
                        // app is in the background.
                        if (ActivityFactory.getInstance().isRunning() == false) 
                        {
                            waitResumeForRequest = true;
                            ActivityFactory.getInstance().addResumeListener(instance);
                        }
                        else 
                        {
                            requestInitialization();
                        }
                    } 
                    catch (Exception e) 
                    { 
                        e.printStackTrace(); 
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void resume() 
    {
        // The listener is removed on every resume, so a retry is scheduled at most once per
        // registration.
        ActivityFactory.getInstance().removeResumeListener(instance);
        
        if (waitResumeForRequest == true) 
        {
            waitResumeForRequest = false;
            repeatRequestAfterError();
        }
    }
    
    /**
     * Escapes the text for JSON, then URL-encodes it as UTF-8. Null input, or any failure while
     * encoding, gives null. For example "A B" becomes "A+B".
     */
    private String encode(String str) 
    {
        if (str == null) 
        {
            return null;
        }

        try 
        {
            str = URLEncoder.encode(JsonEscape.escape(str),"UTF-8");
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
            return null;
        }

        return str;
    }
    
    /**
     * Allows exactly one retry: the first failure increments the counter from 0 to 1 and returns
     * true; the second failure sets failInit, fails every queued placement and returns false, so
     * no third request is made.
     */
    private boolean isNeedToRepeatInitRequest()
    {
        try
        {
            if (counterInitGetError > 0) 
            {
                // Once failInit is set, later cacheVideo and showVideo calls report
                // NoConnectionToServer at once instead of queueing. loading is cleared so that a
                // new initialize call can send its request.
                failInit = true;
                loading = false;
                sendConnectionErrors();

                return false;
            }

            counterInitGetError++;

            return true;
        }
        catch (Exception e)
        {
            Log.log("[Exception] [isNeedToRepeatInitRequest] " + e);
            return false;
        }
    }
    
    private void sendConnectionErrors()
    {
        // Under the class lock, so a placement queued meanwhile is either reported here or,
        // seeing failInit, fails at once.
        synchronized (MiveTro.class)
        {
            // Every placement still waiting gets one NoConnectionToServer callback, including show
            // requests, and the queue is then emptied so none is reported twice.
            for (WaitInfo info : waitingList) 
            {
                invoker.videoDidFailToLoad(info.placementName, AdError.NoConnectionToServer);
            }

            waitingList.clear();
        }
    }
}
