package com.mivetro.profiling;

import android.content.Context;

import com.mivetro.utilities.Log;
import play.war.backoffice.CustomParams;
import play.war.backoffice.net.requests.OrderId;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The ad SDK's own profiling: device facts and events in BackOffice's form, sent to BackOffice's
 * events endpoint. Every method is synchronized and catches its own errors, because it is called
 * from any thread and inside catch blocks; events before appOpen, or while sending is disabled,
 * are dropped. Building and sending run on one worker thread, so callers never wait for the disk
 * or the network.
 */
public class Profiling {
    private static boolean sendProfilingEnabled;
    private static DeviceInfoHelper deviceInfo;
    private static EventSender eventSender;
    /**
     * One worker thread runs every task in submission order, so device info is initialized before
     * any event built after appOpen.
     */
    private static ExecutorService service = Executors.newSingleThreadExecutor();

    public static synchronized void setSendProfilingEnabled(boolean enabled) {
        sendProfilingEnabled = enabled;
    }

    /**
     * Builds the device info and the sender once per process and sends AppOpen; later calls do
     * nothing. The app id of these events is the app's package name.
     */
    public static synchronized void appOpen(Context context) {
        try {
            // A non-null deviceInfo marks appOpen as done.
            if (deviceInfo != null) {
                return;
            }
            // The application context is kept when there is one, since these objects live for the
            // rest of the process.
            final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            OrderId.initialize(appContext);
            // The events go out through BackOffice's converter, which reads its tokens from there.
            play.war.backoffice.utilities.Configuration.getInstance().initialize(appContext);
            deviceInfo = new DeviceInfoHelper(appContext, appContext.getPackageName(), null);
            eventSender = new EventSender(deviceInfo, new EventController());
            // The flag is read now; disabling sending after appOpen does not stop the AppOpen
            // event that is already queued.
            final boolean send = sendProfilingEnabled;
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        deviceInfo.initialize();
                        if (send) {
                            eventSender.sendAppOpen();
                        }
                    } catch (Exception e) {
                        Log.log("[Profiling][appOpen] error = " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.log("[Profiling][appOpen] error = " + e.getMessage());
        }
    }

    /**
     * Never null once appOpen has run.
     */
    public static synchronized DeviceInfoHelper getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Sends an event named by type ("Error", "Info") with the class, method and message.
     */
    public static synchronized void sendEvent(String type, String className, String method, String message) {
        try {
            CustomParams params = new CustomParams();
            params.putString(ArgumentConstants.ClassName, className);
            params.putString(ArgumentConstants.MethodName, method);
            params.putString(ArgumentConstants.Message, message);
            send(type, params);
        } catch (Exception e) {
            Log.log("[Profiling][sendEvent] error = " + e.getMessage());
        }
    }

    /**
     * Records that the SDK called the app's listener method.
     */
    public static synchronized void sendInvokeDelegate(String method) {
        try {
            CustomParams params = new CustomParams();
            params.putString(ArgumentConstants.MethodName, method);
            send("InvokeDelegate", params);
        } catch (Exception e) {
            Log.log("[Profiling][sendInvokeDelegate] error = " + e.getMessage());
        }
    }

    /**
     * A changed id is saved and reported with an UpdateSetting event.
     */
    public static synchronized void setGameUserId(final String gameUserId) {
        try {
            // Before appOpen the id is dropped, not saved.
            if (deviceInfo == null) {
                return;
            }
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // UpdateSetting is sent only when setGameUserId reports a change.
                        if (deviceInfo.setGameUserId(gameUserId) && sendProfilingEnabled) {
                            eventSender.sendUpdateSettings();
                        }
                    } catch (Exception e) {
                        Log.log("[Profiling][setGameUserId] error = " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.log("[Profiling][setGameUserId] error = " + e.getMessage());
        }
    }

    private static void send(final String eventName, final CustomParams params) {
        // Checked at call time; events are dropped, not kept, while sending is disabled or before
        // appOpen.
        if (!sendProfilingEnabled || eventSender == null) {
            return;
        }
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    eventSender.sendEvent(eventName, params);
                } catch (Exception e) {
                    Log.log("[Profiling][send] error = " + e.getMessage());
                }
            }
        });
    }
}
