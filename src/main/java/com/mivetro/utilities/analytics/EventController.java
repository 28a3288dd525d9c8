/*
 * Delivers stored analytics events to the server one at a time, oldest first. Each event is first
 * stored through EventModelSaver, then trySendEvent submits at most one send task to a
 * single-thread executor, guarded by hasThread. A 200 response removes the event and chains to the
 * next one; a null or non-200 response schedules a retry after a doubling delay. Nothing is sent
 * until both initialize and serverConnected have been called.
 */
package com.mivetro.utilities.analytics;

import android.content.Context;

import com.mivetro.utilities.Log;
import com.mivetro.utilities.net.HTTPRequest;
import play.war.backoffice.net.ResponceEntity;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventController {
    private static final int DELAY_RESEND_EVENT = 1000;
    /**
     * Cap on the doubling delay: 1000, 2000 ... 64000 ms, then 128000 is clamped to 100000.
     */
    private static final int MAX_DELAY_RESEND_EVENT = 100000;
    private EventModelSaver saver;
    private boolean isServerConnected;
    /**
     * Set while a send task is pending, so overlapping triggers cannot send the same first event
     * twice.
     */
    private volatile boolean hasThread;
    private volatile int delaySendOffline = DELAY_RESEND_EVENT;
    private ExecutorService service;

    public void initialize(Context context) {
        this.saver = new EventModelSaver(context);
        service = Executors.newSingleThreadExecutor();
    }

    public void sendEvent(String eventJsonString) {
        if (eventJsonString == null)
            return;
        try {
            saver.save(eventJsonString);
            trySendEvent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void serverConnected() {
        isServerConnected = true;
        trySendEvent();
    }

    private synchronized void trySendEvent() {
        if (hasThread || !isServerConnected || saver == null || !saver.hasSavedEvents())
            return;
        hasThread = true;
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String event = saver.getFirstEvent();
                    if (event == null) {
                        Log.log("[EventController][trySendEvent] getFirstEvent equals null");
                        return;
                    }
                    ResponceEntity result = HTTPRequest.sendRequest(event);
                    // Cleared before the follow-up trySendEvent, whose guard would otherwise
                    // return at once.
                    hasThread = false;
                    if (result != null && result.code == HttpURLConnection.HTTP_OK) {
                        saver.removeFirstLine();
                        trySendEvent();
                    } else
                        sleepResendThread();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sleeps on the send thread itself, so any send tasks queued behind it also wait out the
     * delay.
     */
    private void sleepResendThread() {
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.log("[sleepResendThread] delay send = " + delaySendOffline);
                    Thread.sleep(delaySendOffline);
                    delaySendOffline *= 2;
                    if (delaySendOffline > MAX_DELAY_RESEND_EVENT)
                        delaySendOffline = MAX_DELAY_RESEND_EVENT;
                    trySendEvent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
