/*
 * Delivers queued events one at a time as HTTP GET requests on a single worker thread. initialize
 * must run first to create the queue and executor. Events are stored before any attempt, and
 * nothing is sent until serverConnected has been called. The hasThread flag lets at most one send
 * job be pending. A successful send removes the event and chains the next attempt, while a failure
 * queues a retry job whose delay grows with each failure.
 */
package com.mivetro.utilities.analytics.tracking;

import android.content.Context;

import com.mivetro.constants.HTTPStatusConstants;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.net.GetResponse;
import com.mivetro.utilities.net.HTTPRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackEventsController {

	private static final int DELAY_RESEND_EVENT = 1000;
	/**
	 * The retry delay goes 1000, 3000, 5000 and so on in milliseconds, rising by 2000 each failure
	 * until it stays at 20000.
	 */
	private static final int MAX_DELAY_RESEND_EVENT = 20000;
	
	private SaveTrackingLinks saver;
	private ExecutorService service;
	
	private int delaySendOffline = DELAY_RESEND_EVENT;
	/**
	 * Volatile because the worker thread clears it while callers read it inside trySendEvent.
	 */
	private volatile boolean hasThread;
	private boolean isServerConnected;

	public void initialize(Context context){
		saver = new SaveTrackingLinks(context);
		service = Executors.newSingleThreadExecutor();
	}

	public void sendEvent(String event){
		try {
			
			if(event != null){
				// Storing first means the event stays on disk even if this send attempt fails.
				saver.addEvent(event);
				trySendEvent();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void serverConnected(){
		isServerConnected = true;
		trySendEvent();
	}

	private synchronized void trySendEvent(){
		try {

			if(hasThread || !isServerConnected || saver == null || !saver.hasEvents())
				return;

			// Set under the lock before submitting, so a concurrent caller sees it and does not
			// queue a second job.
			hasThread = true;
			service.submit(new Runnable(){

				@Override
				public void run() {
					try {

						// This also raises the stored count, whether or not the request below
						// succeeds.
						TrackingData trackingData = saver.getNextEvent();
						if(trackingData == null){
							hasThread = false;
							Log.log("[TrackEventsController][trySendEvent] trackingData equals null");
							return;
						}


						// The stored event text is used directly as the request URL.
						GetResponse response = HTTPRequest.sendGet(trackingData.event);
						if( response != null && response.code == HTTPStatusConstants.OK ){
							delaySendOffline = DELAY_RESEND_EVENT;
							saver.removeEvent(trackingData.id);
							hasThread = false;

							// hasThread is cleared first, otherwise the guard in trySendEvent
							// would return and the next event would wait for another trigger.
							trySendEvent();
						}
						else{
							hasThread = false;
							// The delay job goes to the same single-thread executor, so its sleep
							// holds up every later job on that executor.
							sleepResendThread();
						}

					} catch (Exception e) {
						// Cleared so that a later send can start the worker again.
						hasThread = false;
						e.printStackTrace();
					}
				}
			});




		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sleepResendThread(){
		service.submit(new Runnable(){

			@Override
			public void run() {
				try {
					Log.log("[sleepResendThread] delay send = " + delaySendOffline);
					Thread.sleep(delaySendOffline);

					delaySendOffline = delaySendOffline + 2000;
					if(delaySendOffline > MAX_DELAY_RESEND_EVENT)
						delaySendOffline = MAX_DELAY_RESEND_EVENT;
					
					// The retry takes whichever live entry the round-robin cursor reaches next,
					// not necessarily the one that failed.
					trySendEvent();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}});// end sleep thread
	}

}
