package com.mivetro.utilities.analytics.tracking;

/**
 * Snapshot of one queued entry, with the count as it was before this delivery.
 */
public class TrackingData {

	public int id;
	public String event;
	public int count;

	public TrackingData(int id, String event, int count) {
		this.id = id;
		this.event = event;
		this.count = count;
	}

}
