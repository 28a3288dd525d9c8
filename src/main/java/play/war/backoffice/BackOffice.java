/*
 * Exposes static calls that route through one shared BackOffice instance to an EventSender,
 * SupportManager, ValidatePurchase and the Configuration singleton. initSDK must come first: it
 * builds the instance on the caller's thread and queues the rest of setup, and appOpen then lifts
 * the event block and queues the app-open send. Most calls check for the instance and submit a
 * Runnable to a single-thread executor, so their work runs in submission order on one background
 * thread, after setup. Three setters schedule a settings send 2000 ms later, again through that
 * executor, when their stored value changes.
 */
package play.war.backoffice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import play.war.backoffice.net.requests.OrderId;
import play.war.backoffice.support.SupportManager;
import play.war.backoffice.utilities.ActivityFactory;
import play.war.backoffice.utilities.Configuration;
import com.mivetro.utilities.Log;
import play.war.backoffice.utilities.Migration;
import play.war.backoffice.utilities.ReferrerReceiver;
import play.war.backoffice.utilities.ValidatePurchase;

public final class BackOffice {


    private EventController eventController;
    private SupportManager supportManager;
    private EventSender eventSender;
    private DeviceInfoHelper deviceInfoHelper;
    private Context context;
    private OptionStorage optionStorage;
    /**
     * Created in the constructor; internalInit queues setup as its first task, and because the one
     * thread runs tasks in FIFO order, any task submitted later sees deviceInfoHelper,
     * eventController and OrderId already initialized.
     */
    private ExecutorService service;
    /**
     * Static, so it is independent of which instance exists: initSDK sets it true and only the
     * five-argument appOpen clears it; purchase and sendEvent drop calls while it is true.
     */
    private static boolean isEventsBlocked;
    /**
     * Created lazily inside the init task from the context's main looper, so onInitialize is
     * delivered on the main thread.
     */
    private Handler mainHandler;
    private ValidatePurchase validationPurchase;
    /**
     * Read only when the queued init task runs, so a listener set after initSDK is still notified
     * if it is set before that task executes; one set later never receives onInitialize.
     */
    private static BackOfficeListener listener;

    /**
     * Defaults to GooglePlay; it is public and static, so any caller can reassign it.
     */
    public static AndroidStore store = AndroidStore.GooglePlay;

    /**
     * initSDK replaces this on every call, and every static method reaches the executor and
     * helpers through it.
     */
    private static BackOffice instance;


    //INIT
    public static void initSDK(Context context, String appID) {
        Log.log("[BackOffice][initSDK] : appID= " + appID);

        // The constructor does its setup (Configuration, Migration, helpers) on the calling
        // thread, while internalInit only queues the remaining setup on the executor.
        instance = new BackOffice(context, appID);
        instance.internalInit();

        // Set after construction, so calling initSDK again blocks events again even after an
        // earlier appOpen.
        isEventsBlocked = true;
    }

    /**
     * Volatile because the executor thread writes it while isInitialized and getInstallUID read it
     * from the caller's thread.
     */
    private volatile boolean initialized;

    public static void appOpen(Context context, final String appID) {
        Log.log("appOpen(Context context, String appId) = " + appID);
        // Short form: no game user id, and upgradeUser is false, so the empty token is discarded
        // and the previous token is stored as null.
        appOpen(context, appID, null, "", false);
    }

    /**
     * Only appOpen takes this class lock, so it serializes appOpen calls with each other but not
     * with initSDK or the setters.
     */
    public static synchronized void appOpen(final Context context, final String appID,
                                            final String gameUserId, final String previousToken,
                                            final boolean upgradeUser) {
        Log.log("[BackOffice][appOpen] : appID= " + appID + " gameUserId : " + gameUserId + " previousToken : " + previousToken + " upgradeUser : " + upgradeUser);
        if (context == null) {
            Log.log("[BackOffice][appOpen] context == null");
            return;
        }

        if (instance == null) {
            Log.log("[BackOffice][appOpen] Error: you need to call the method \"initSDK\"");
            return;
        }

        // Passes the appID to deviceInfoHelper directly on the caller's thread, before the
        // app-open task is queued, so that task runs after this call.
        instance.deviceInfoHelper.setAppId(appID);

        String prevToken = previousToken;
        // Only an upgrade keeps the passed token; appOpen(ctx, id, null, "abc", false) stores null
        // as the previous token.
        if (!upgradeUser) {
            prevToken = null;
        }

        Configuration.getInstance().setPreviousToken(prevToken);
        setGameUserId(gameUserId);

        // Cleared before queuing app-open, so events sent after this call returns are queued
        // behind the app-open task.
        isEventsBlocked = false;
        instance.sendAppOpen();
    }

    public static void setListener(BackOfficeListener listener) {
        BackOffice.listener = listener;
    }

    public static void purchase(final double price, final String currency, final String productId,
                                final String transactionId, final String triggerId, final String triggerSourceId) {
        // A missing instance, or the blocked window between initSDK and appOpen, drops the
        // purchase with only a warning.
        if (instance == null || isEventsBlocked) {
            Log.warning("[BackOffice][purchase] Error: before sending an event, you need to call the method \"initSDK\" and \"appOpen\"");
            return;
        }

        instance.service.submit(new Runnable() {
            @Override
            public void run() {
                // Runs in the same task as the send and before it, so SessionManager's check
                // always precedes the purchase event.
                SessionManager.getInstance().externalValidate();
                instance.eventSender.purchase(price, currency, productId, transactionId, triggerId, triggerSourceId);
            }
        });
    }

    public static void validatePurchase(final String originJson, final String signature, final ValidatePurchaseListener listener) {
        try {
            // Unlike purchase, validation needs only initSDK; it does not wait for appOpen.
            if (instance == null) {
                Log.warning("[BackOffice][validatePurchase] Error: before validation, you need to call the method \"initSDK\" and \"appOpen\"");
                return;
            }

            instance.service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With a null listener there is nowhere to report, so the task just ends.
                        if (listener == null) {
                            Log.warning("[BackOffice][validatePurchase] Error, listener is null!");
                            return;
                        }
                        // Malformed originJson throws JSONException here, which the catch below
                        // only logs, so the listener gets no callback.
                        JSONObject jsonObject = new JSONObject(originJson);
                        if (!jsonObject.has("orderId")) {
                            Log.warning("[BackOffice][validatePurchase] Error, originJson hasn't orderId key!");
                            // A missing orderId reports NotValid with a null order id.
                            listener.onValidatePurchase(null, ValidationStatus.NotValid);
                            return;
                        }
                        String orderId = jsonObject.getString("orderId");
                        if (originJson == null) {
                            Log.warning("[BackOffice][validatePurchase] Error, listener is null!");
                            listener.onValidatePurchase(orderId, ValidationStatus.NotValid);
                            return;
                        }
                        if (signature == null) {
                            Log.warning("[BackOffice][validatePurchase] Error, signature is null!");
                            // A null signature reports NotValid with the orderId already parsed.
                            listener.onValidatePurchase(orderId, ValidationStatus.NotValid);
                            return;
                        }
                        instance.internalValidatePurchase(originJson, signature, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.warning("[BackOffice][validatePurchase] Exception!");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.warning("[BackOffice][validatePurchase] Exception!");
        }
    }

    public static void setLanguageInGame(final String language) {
        if (instance == null) {
            Log.warning("[BackOffice][setLanguageInGame] Error: you need to call the method \"initSDK\" and \"appOpen\"");
            return;
        }
        try {
            instance.service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null language is skipped rather than passed to Configuration.
                        if (language != null) {
                            Configuration.getInstance().setLanguageInGame(language);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setFacebookId(final String facebookId) {
        if (instance == null) {
            Log.warning("[BackOffice][setFacebookId] Error: you need to call the method \"initSDK\" and \"appOpen\"");
            return;
        }
        try {
            instance.service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null id is skipped; the write itself happens on the executor thread.
                        if (facebookId != null) {
                            Configuration.getInstance().setFacebookId(facebookId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setFacebookToken(final String facebookToken) {
        if (instance == null) {
            Log.warning("[BackOffice][setFacebookToken] Error: you need to call the method \"initSDK\" and \"appOpen\"");
            return;
        }
        try {
            instance.service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null token is skipped; the write itself happens on the executor
                        // thread.
                        if (facebookToken != null) {
                            Configuration.getInstance().setFacebookToken(facebookToken);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setReferrer(final String referrer) {
        if (instance == null) {
            Log.warning("[BackOffice][setReferrer] Error: you need to call the method \"initSDK\" and \"appOpen\"");
            return;
        }
        instance.service.submit(new Runnable() {
            @Override
            public void run() {
                // A settings send is scheduled only when ReferrerReceiver reports a change, so
                // repeating the same referrer sends nothing.
                boolean isChanged = ReferrerReceiver.setReferrer(instance.context, referrer);
                if (isChanged) {
                    instance.sendUpdateSettings();
                }
            }
        });
    }

    public static void setTrackerId(final String trackerId) {
        if (instance == null) {
            Log.warning("[BackOffice][setTrackerId] Error: you need to call the method \"initSDK\" and \"appOpen\"");
            return;
        }
        instance.service.submit(new Runnable() {
            @Override
            public void run() {
                // Same rule as setReferrer: only a reported change in OptionStorage schedules the
                // delayed settings send. Null is passed through, not skipped.
                boolean isChanged = instance.optionStorage.setTrackerId(trackerId);
                if (isChanged) {
                    instance.sendUpdateSettings();
                }
            }
        });
    }

    public static void setPushToken(final String pushToken) {
        if (instance == null) {
            Log.warning("[BackOffice][setPushToken] Error: you need to call the method \"initSDK\" and \"appOpen\"");
            return;
        }
        instance.service.submit(new Runnable() {
            @Override
            public void run() {
                // Same rule as setTrackerId: only a reported change schedules the delayed settings
                // send.
                boolean isChanged = instance.optionStorage.setPushToken(pushToken);
                if (isChanged) {
                    instance.sendUpdateSettings();
                }
            }
        });

    }

    public static void sendEvent(final String name) {
        // Sends the event with null custom params.
        BackOffice.sendEvent(name, null);
    }

    public static void sendEvent(final String eventName, final CustomParams customParams) {
        if (instance == null) {
            Log.warning("[BackOffice][sendEvent] Error: before sending an event, you need to call the method \"initSDK\"");
            return;
        }
        // Separate checks give distinct warnings for a missing initSDK and a missing appOpen.
        if (isEventsBlocked) {
            Log.warning("[BackOffice][sendEvent] Error: before sending an event, you need to call the method \"appOpen\"");
            return;
        }

        Log.log("send custom event = " + eventName);

        instance.service.submit(new Runnable() {
            @Override
            public void run() {
                SessionManager.getInstance().externalValidate();
                instance.eventSender.sendEvent(eventName, customParams);
            }
        });
    }

    public static void setLogEnable(boolean enable) {
        // Writes the static flag directly, so it works before initSDK.
        Log.enableLogs = enable;
    }

    /**
     * Returns a marker string instead of throwing: one when there is no instance, one until the
     * init task has finished, and one if deviceInfoHelper throws.
     */
    public static String getInstallUID() {
        try {
            if (instance == null) {
                Log.warning("[BackOffice][getInstallUID] Error: you need to call the method \"appOpen\"");
                return "sdk_is_not_initialized";
            }

            // initialized turns true only at the end of the init task, so until then installUID is
            // not read.
            if (!isInitialized()) {
                return "sdk_is_not_ready";
            }

            return instance.deviceInfoHelper.installUID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "error_in_sdk";
    }

    public static boolean isInitialized() {
        try {
            if (instance == null) {
                return false;
            }
            // Stays false until the queued init task has run all three initializers; if one of
            // them throws, the executor swallows the exception and this stays false.
            return instance.initialized;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void initSupport() {
        if (instance == null) {
            Log.warning("[BackOffice][initSupport] Error: you need to call the method \"appOpen\"");
            return;
        }
        // Support calls need only initSDK and run on the executor after any earlier queued tasks,
        // including setup.
        instance.service.submit(new Runnable() {
            @Override
            public void run() {
                instance.supportManager.initSupport();
            }
        });
    }

    public static void showFAQ() {
        if (instance == null) {
            Log.warning("[BackOffice][showFAQ] Error: you need to call the method \"appOpen\"");
            return;
        }
        instance.service.submit(new Runnable() {
            @Override
            public void run() {
                instance.supportManager.showSupport();
            }
        });
    }

    public static boolean isReadyFAQ() {
        try {
            if (instance == null) {
                Log.warning("[BackOffice][isReadyFAQ] Error: you need to call the method \"appOpen\"");
                return false;
            }
            // Reads readiness on the caller's thread, not through the executor, so the answer may
            // come before queued support tasks have run.
            return instance.supportManager.isReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the caller's thread from initSDK. The order matters: Configuration is initialized
     * before Migration and before any helper, and OptionStorage is built before DeviceInfoHelper,
     * which EventSender and SupportManager both receive.
     */
    private BackOffice(Context context, String appID) {
        this.context = context;
        service = Executors.newSingleThreadExecutor();

        ActivityFactory.getInstance().initialize(context);

        Configuration.getInstance().initialize(context);
        new Migration().migrate(context);


        eventController = new EventController();

        optionStorage = new OptionStorage(context);
        deviceInfoHelper = new DeviceInfoHelper(context, optionStorage, appID);
        eventSender = new EventSender(deviceInfoHelper, eventController);
        validationPurchase = new ValidatePurchase();
        supportManager = new SupportManager(context, deviceInfoHelper);

        // Hands the sender to the SessionManager singleton, which the queued tasks consult before
        // each send.
        SessionManager.getInstance().setEventSender(eventSender);
    }

    private void internalInit() {
        // Submitted as the executor's first task, so every later submit waits for it to finish.
        service.submit(new Runnable() {
            @Override
            public void run() {
                deviceInfoHelper.initialize();

                eventController.initialize(context, deviceInfoHelper);
                OrderId.initialize(context);
                // Set only after all three initializers succeed; if one throws, the rest of the
                // task is skipped and the listener is not notified.
                initialized = true;
                try {
                    if (listener != null) {
                        // Created once and reused if this task ever runs again.
                        if (mainHandler == null) {
                            mainHandler = new Handler(context.getMainLooper());
                        }
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // In this class onInitialize is only ever called with true; a
                                    // listener exception is caught so it cannot escape the
                                    // main-thread message.
                                    listener.onInitialize(true);
                                } catch (Exception e) {
                                    Log.log("Exception BackOffice.listener.onInitialize");
                                    e.printStackTrace();
                                }

                            }
                        };
                        mainHandler.post(runnable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the executor, called from validatePurchase's task. It parses orderId again, answers
     * NotValid when context or deviceInfoHelper is missing, and otherwise passes the listener on
     * to ValidatePurchase.
     */
    public void internalValidatePurchase(String originJson, String inappDataSignature, ValidatePurchaseListener listener) {
        try {
            String orderId = new JSONObject(originJson).getString("orderId");

            if (context == null) {
                Log.warning("[BackOffice][validatePurchase] Error, context is null!");
                listener.onValidatePurchase(orderId, ValidationStatus.NotValid);
                return;
            }

            if (deviceInfoHelper == null) {
                listener.onValidatePurchase(orderId, ValidationStatus.NotValid);
                Log.warning("[BackOffice][validatePurchase] Error, deviceInfoHelper is null!");
                return;
            }
            validationPurchase.validatePurchase(deviceInfoHelper, orderId, originJson, inappDataSignature, listener);
        } catch (Exception e) {
            // Exceptions are only printed, so a parse failure here leaves the listener without a
            // callback.
            e.printStackTrace();
        }
    }

    private void sendAppOpen() {
        service.submit(new Runnable() {
            @Override
            public void run() {
                // Runs in the same task as the send and before it, so SessionManager gets the
                // context and package name before eventSender.sendAppOpen.
                SessionManager.getInstance().appOpen(context, deviceInfoHelper.clientPackageName());
                eventSender.sendAppOpen();
            }
        });
    }

    /**
     * Waits 2000 ms on a new Timer thread, then queues the send on the executor, so it runs in
     * order with the other tasks. The Timer's thread ends once it has queued the send.
     */
    private void sendUpdateSettings() {
        try {
            // Each call creates its own Timer, so three quick changes from different setters queue
            // three separate settings sends, each about 2000 ms after its own call.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    service.submit(new Runnable() {
                        @Override
                        public void run() {
                            SessionManager.getInstance().externalValidate();
                            eventSender.sendUpdateSettings();
                        }
                    });
                }
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void showCreateTicket() {
        if (instance == null) {
            Log.warning("[BackOffice][showСreateTicket] Error: you need to call the method \"appOpen\"");
            return;
        }
        // Like the other support calls, needs only initSDK and runs on the executor.
        instance.service.submit(new Runnable() {
            @Override
            public void run() {
                instance.supportManager.showCreateTicket();
            }
        });
    }

    public static DeviceInfoHelper getDeviceInfoHelper() {
        // Returns null before initSDK, so callers must check.
        if (instance != null) return instance.deviceInfoHelper;
        return null;
    }

    public static String getDeviceId() {
        try {
            // No null check: before initSDK the NullPointerException is caught, only a warning is
            // logged, and an empty string is returned.
            return instance.deviceInfoHelper.deviceId();
        } catch (Exception e) {
            Log.warning("[BackOffice][getDeviceId] Error: you need to call the method \"appOpen\"");
        }
        return "";
    }

    public static String getAdvertiseId() {
        try {
            // Same pattern as getDeviceId: any failure, including a null instance, yields an empty
            // string.
            return instance.deviceInfoHelper.advertisingId();
        } catch (Exception e) {
            Log.warning("[BackOffice][getAdvertiseId] Error: you need to call the method \"appOpen\"");
        }
        return "";
    }

    public static boolean isAppInstalled(String appId) {
        try {
            // Any failure, including a null instance, yields false rather than an exception.
            return instance.deviceInfoHelper.isAppInstalled(appId);
        } catch (Exception e) {
            Log.warning("[BackOffice][isAppInstalled] Error: you need to call the method \"appOpen\"");
        }
        return false;
    }

    public static void openInstalledApp(String appId) {
        try {
            // Any exception from the lookup or the start, including a null instance, is caught and
            // only logged.
            Intent launchIntent = instance.context.getPackageManager()
                    .getLaunchIntentForPackage(appId);
            instance.context.startActivity(launchIntent);
        } catch (Exception e) {
            Log.warning("[BackOffice][openInstalledApp] Error: you need to call the method \"appOpen\"");
        }
    }


    public static void setAbInfo(int ab, int abGroup) {
        try {
            // Writes straight to the Configuration singleton on the caller's thread, with no
            // instance check and no executor.
            Configuration.getInstance().setAbInfo(ab, abGroup);
        } catch (Exception e) {
            Log.warning("[BackOffice][setAbInfo] Error: you need to call the method \"initSDK\" and \"appOpen\"");
        }
    }

    public static void setZenvetixId(long id, String currentToken) {
        try {
            // The id is written first, then the token; if the first write throws, the token is not
            // written.
            Configuration.getInstance().setZenvetixId(id);
            Configuration.getInstance().setCurrentToken(currentToken);
        } catch (Exception e) {
            Log.warning("[BackOffice][setZenvetixId] Error: you need to call the method \"initSDK\" and \"appOpen\"");
        }
    }

    public static void setGameUserId(String gameUserId) {
        Log.log("setGameUserId = " + gameUserId);
        try {
            // Also called by appOpen on the caller's thread; a null gameUserId is passed on as it
            // is.
            Configuration.getInstance().setGameUserId(gameUserId);
        } catch (Exception e) {
            Log.warning("[BackOffice][setZenvetixId] Error: you need to call the method \"initSDK\" and \"appOpen\"");
        }
    }

}
