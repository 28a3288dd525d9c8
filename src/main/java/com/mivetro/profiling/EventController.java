/*
 * sendEvent appends the params' string form, and trySendEvent starts at most one send at a time,
 * tracked by hasThread. response clears that flag, then either drops the head and starts the next
 * send, or schedules a delayed retry on the same single-thread executor. The head stays queued
 * until it is answered, so events keep their order across retries.
 */
package com.mivetro.profiling;

import com.mivetro.utilities.Log;
import play.war.backoffice.Constants;
import play.war.backoffice.CustomParams;
import play.war.backoffice.net.HTTPRequest;
import play.war.backoffice.net.ResponseListener;
import play.war.backoffice.utilities.ConvertSavedEventForSend;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues profiling events in memory and posts them one at a time, oldest first, to BackOffice's
 * events endpoint in BackOffice's form. An event leaves the queue after a 200 answer, or when it
 * cannot be converted; after any other answer it is tried again after a delay.
 */
public class EventController implements ResponseListener {
    /**
     * Guarded by this object's lock, which every method that touches it holds.
     */
    private LinkedList<String> events = new LinkedList<String>();
    /**
     * Conversions and retry sleeps share this one worker, so a pending retry occupies it for
     * DELAY_RESEND_EVENT.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    /**
     * True from the submit of a send until its response arrives; it keeps a second send from
     * starting.
     */
    private boolean hasThread;

    public synchronized void sendEvent(CustomParams params) {
        try {
            if (params.size() == 0) {
                return;
            }
            events.add(params.toString());
            trySendEvent();
        } catch (Exception e) {
            Log.log("[Profiling][EventController][sendEvent] error = " + e.getMessage());
        }
    }

    private synchronized void trySendEvent() {
        if (hasThread || events.isEmpty()) {
            return;
        }
        hasThread = true;
        // The head is only read here; response removes it after a 200.
        final String event = events.getFirst();
        service.submit(new Runnable() {
            @Override
            public void run() {
                ConvertSavedEventForSend converter = new ConvertSavedEventForSend(event, null);
                // A conversion error is answered as a 200, which drops the event so it does not
                // hold up the queue.
                if (converter.isError()) {
                    response(null, HttpURLConnection.HTTP_OK);
                    return;
                }
                HTTPRequest.sendEventPost(Constants.HOST_NAME_POST, converter.getEvent(), EventController.this);
            }
        });
    }

    @Override
    public synchronized void response(String response, int code) {
        // Cleared first so that the trySendEvent that follows can start the next send.
        hasThread = false;
        if (code == HttpURLConnection.HTTP_OK) {
            events.removeFirst();
            trySendEvent();
            return;
        }
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(Constants.DELAY_RESEND_EVENT);
                } catch (InterruptedException e) {
                    // An interrupted wait schedules no retry; the queue resumes on the next
                    // sendEvent.
                    return;
                }
                trySendEvent();
            }
        });
    }
}
