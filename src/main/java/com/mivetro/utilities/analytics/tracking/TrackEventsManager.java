/*
 * Lazily created shared entry point that moves event submission onto its own single-thread
 * executor, so callers never wait on the queue file. Events pass through in order to the
 * controller, and serverConnected is passed straight through.
 */
package com.mivetro.utilities.analytics.tracking;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackEventsManager {

	private static TrackEventsManager instance;

	private TrackEventsController controller;
	private ExecutorService service;

	public TrackEventsManager(){
		controller = new TrackEventsController();
		service = Executors.newSingleThreadExecutor();
	}

	public static TrackEventsManager getInstance(){
		if(instance == null)
			instance = new TrackEventsManager();
		
		return instance;
	}

	public void initialize(Context context){
		controller.initialize(context);
	}
	
	public void sendEvent(final String event){
		service.submit(new Runnable(){

			@Override
			public void run() {
				try {
					
					// Null, empty and the literal text "null" are dropped before anything is
					// stored.
					if(event == null || event.length() == 0 || event.equals("null"))
						return;
					
					controller.sendEvent(event);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	public void serverConnected(){
		controller.serverConnected();
	}
	
}
