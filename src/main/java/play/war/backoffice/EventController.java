/*
 * Queues analytics events in a file and sends them one at a time, oldest first, on a single
 * background thread. sendEvent saves an event and calls trySendEvent, which submits a task that
 * reads the first saved line, converts it with the current game user id and posts it. The HTTP
 * response callback then either removes that line and moves to the next one, or keeps it and
 * schedules a backoff retry. The hasThread flag allows only one send at a time, and initialize
 * must run first because it creates the saver and the executor.
 */
package play.war.backoffice;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import play.war.backoffice.net.HTTPRequest;
import play.war.backoffice.net.ResponseListener;
import play.war.backoffice.utilities.Configuration;
import play.war.backoffice.utilities.ConvertSavedEventForSend;
import play.war.backoffice.utilities.FileSaver;
import com.mivetro.utilities.Log;

public class EventController implements ResponseListener {

    /**
     * Set to this in initialize so the anonymous Runnable can pass the controller, not itself, as
     * the response listener.
     */
    private EventController instance;
    private DeviceInfoHelper deviceInfoHelper;
    private ExecutorService service;
    /**
     * Set when a send task is submitted and cleared by response or by the skip paths; while it is
     * true, trySendEvent returns at once.
     */
    private volatile boolean hasThread;
    /**
     * Each backoff sleeps for this many milliseconds and then doubles it: 1000, 2000, … 64000,
     * then capped at 100000.
     */
    private volatile int delaySendOffline = Constants.DELAY_RESEND_EVENT;
    private FileSaver saver;

    public void initialize(Context context, DeviceInfoHelper deviceInfoHelper) {
        instance = this;
        this.deviceInfoHelper = deviceInfoHelper;
        saver = new FileSaver(context);
        service = Executors.newSingleThreadExecutor();
        trySendEvent();
    }

    public synchronized void trySendEvent() {
        try {
            Log.log("trySendEvent 1");
            if (hasThread || !saver.hasSavedEvents()) {
                Log.log("trySendEvent 2 = " + hasThread + " : " + saver.hasSavedEvents() + " : " + deviceInfoHelper);
                return;
            }
            hasThread = true;
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (deviceInfoHelper == null)
                            return;

                        String json = saver.getFirstEvent();

                        if(json==null){
                            hasThread = false;
                            Log.log("[EventController][trySendEvent] getFirstEvent equals null");
                            saver.removeFirstLine();
                            sleepResendThread();

                            return;

                        }

                        // Checks the raw saved form, which holds value=AppOpen. The converted JSON
                        // is checked against the EventNames fragments instead.
                        if (json.contains("value=AppOpen")) {
                            Configuration.getInstance().setPreviousCurrentToken(Configuration.getInstance().getCurrentToken());
                        }

                        ConvertSavedEventForSend converter =
                                new ConvertSavedEventForSend(json, Configuration.getInstance().getGameUserId());
                        if (converter.isError()) {
                            hasThread = false;
                            Log.log("[HTTPRequest][sendEventPost] error = Can't parse saved event.");
                            saver.removeFirstLine();
                            sleepResendThread();
                            return;
                        }

                        json = converter.getEvent();

                        HTTPRequest.sendEventPost(Constants.HOST_NAME_POST, json, instance);
                        // AppOpen and Purchase events also go to the second endpoint, with this
                        // controller as listener for that post too.
                        if (json.contains(EventNames.BO_NAME_APP_OPEN) || json.contains(EventNames.BO_NAME_PURCHASE)) {
                            HTTPRequest.sendNewEventPost(Constants.NEW_HOST_NAME_POST, json, instance);
                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void sendEvent(CustomParams params) {
        try {
            // Empty parameter sets are dropped and never saved.
            if(params.size() == 0) {
                return;
            }
            String json = params.toString();
            if (json != null) {
                // The event is saved before the send attempt, so the sender only ever reads from
                // the file queue.
                saver.save(json);
                trySendEvent();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void response(String response, int code) {
        hasThread = false;
        // A non-200 reply keeps the line for a retry after the backoff delay; a 200 reply removes
        // it and moves on to the next event.
        if (code != HttpURLConnection.HTTP_OK) {
            sleepResendThread();
        } else {
            saver.removeFirstLine();
            trySendEvent();
        }

    }

    /**
     * The sleep runs on the single executor thread, so no other submitted task runs until the wait
     * ends.
     */
    private void sleepResendThread() {
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.log("[sleepResendThread] delay send = " + delaySendOffline);
                    Thread.sleep(delaySendOffline);
                    delaySendOffline *= 2;
                    if (delaySendOffline > Constants.MAX_DELAY_RESEND_EVENT) {
                        delaySendOffline = Constants.MAX_DELAY_RESEND_EVENT;
                    }
                    trySendEvent();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }
}
