/*
 * Keeps a persistent queue of event strings as a JSON array in the app's files directory. Each
 * entry holds an id, the event text, a delivery count and a removed flag. The constructor loads
 * the file, drops entries already flagged removed and derives the next id from what remains.
 * getNextEvent cycles through live entries with an in-memory cursor and bumps their count, and
 * removeEvent only flags an entry. Every change rewrites the whole file, and once no live entry is
 * left the file is deleted and the list emptied.
 */
package com.mivetro.utilities.analytics.tracking;

import android.content.Context;

import com.mivetro.utilities.Log;
import com.mivetro.utilities.Utilities;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveTrackingLinks {

	/**
	 * Resolved against Context.getFilesDir(), so the queue is private to the app.
	 */
	private static String TrackingFileName = "gt_tracking_events.dat";

	private static String KeyId = "id";
	private static String KeyEvent = "event";
	private static String KeyCount = "count";
	private static String KeyRemoved = "removed";

	/**
	 * One past the highest id kept at load, e.g. kept ids 3 and 7 give 8; if 7 had been flagged
	 * removed it is dropped first and the result is 4.
	 */
	private int nextId;
	/**
	 * Round-robin cursor into list; it is not persisted and starts at 0 for each instance.
	 */
	private int index;

	private String filePath;
	private JSONArray list;

	public SaveTrackingLinks(Context context) {
		readEvents(context);
		// readEvents leaves list null when the file is absent or parsing throws early, so an empty
		// queue is used instead.
		if(list == null)
			list = new JSONArray();
	}

	private void readEvents(Context context){
		try {

			File file = new File(context.getFilesDir(),TrackingFileName);
			filePath = file.getAbsolutePath();
			nextId = 0;

			if(file.exists()){
				String content = Utilities.readTextFile(filePath);

				JSONArray old = new JSONArray(content);
				JSONArray filtered = new JSONArray();

				for(int i=0;i<old.length();i++){
					JSONObject event = old.getJSONObject(i);
					// A missing removed key makes getBoolean throw, which aborts the whole load
					// into the catch below.
					if(event != null && !event.getBoolean(KeyRemoved)){
						filtered.put(event);
						nextId = Math.max(event.getInt(KeyId)+1, nextId);
					}
				}

				list = filtered;

				// Rewrites the file only when entries were dropped, so after load the file holds
				// live entries only.
				if(old.length() > 0 && filtered.length() != old.length()){
					save();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	} 

	public void addEvent(String event){
		try {
			JSONObject entry = new JSONObject();
			entry.put(KeyEvent, event);
			// The id is taken before nextId advances, so each add gets a distinct id.
			entry.put(KeyId, nextId);
			entry.put(KeyCount, 0);
			entry.put(KeyRemoved, false);
			list.put(entry);

			nextId++;
			save();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public TrackingData getNextEvent(){
		try {

			if(list.length() == 0)
				return null;

			// After the last entry is served, index equals the length, so it wraps to the start.
			if(index >= list.length())
				index = 0;

			JSONObject object = null;
			for(int i=index;i<list.length();i++){
				object = list.getJSONObject(i);
				if(!object.getBoolean(KeyRemoved)){
					index = i;
					break;
				}
				// Reset so that a removed entry at the end of the scan is not taken as the result.
				object = null;
			}

			if(object == null){
				// Wrap-around pass over entries before the cursor, e.g. with 3 entries, index 2
				// and entry 2 removed, this checks 0 then 1.
				for(int i=0;i<list.length() && i<index;i++){
					JSONObject o = list.getJSONObject(i);
					if(!o.getBoolean(KeyRemoved)){
						index = i;
						object = o;
						break;
					}
				}
			}

			if(object == null){
				clear();
				return null;
			}

			String event = object.getString(KeyEvent);
			int id = object.getInt(KeyId);
			int count = object.getInt(KeyCount);
			// The file gets the incremented count but the returned data carries the old one, so
			// the first delivery reports 0 while 1 is stored.
			object.put(KeyCount, count + 1);
			save();

			// Moving past the served entry makes the next call start with the following live
			// entry.
			index++;
			return new TrackingData(id,event, count);


		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void removeEvent(int id){
		try {

			for(int i=0;i<list.length();i++){
				JSONObject obj = list.getJSONObject(i);
				// Only the first entry with this id is flagged; an unknown id changes and saves
				// nothing.
				if(obj != null && obj.getInt(KeyId) == id){
					obj.put(KeyRemoved, true);
					save();
					return;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean hasEvents(){
		// Through peekNextEvent this can call clear(), deleting the file when every entry is
		// flagged removed.
		return peekNextEvent() != null;
	}

	private void save(){
		try {

			if(list != null){
				Utilities.writeTextToFile(filePath, list.toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same scan as getNextEvent but without touching count, cursor or file; the loops do not
	 * break, so it yields the last live entry found in each pass.
	 */
	private TrackingData peekNextEvent(){
		try {

			if(list.length() == 0)
				return null;

			if(index >= list.length())
				index = 0;

			JSONObject object = null;
			for(int i=index;i<list.length();i++){
				JSONObject o = list.getJSONObject(i);
				if(!o.getBoolean(KeyRemoved))
					object = o;
			}

			if(object == null){
				for(int i=0;i<list.length() && i<index;i++){
					JSONObject o = list.getJSONObject(i);
					if(!o.getBoolean(KeyRemoved))
						object = o;
				}
			}

			if(object == null){
				clear();
				return null;
			}

			String event = object.getString(KeyEvent);
			int id = object.getInt(KeyId);
			int count = object.getInt(KeyCount);
			return new TrackingData(id,event, count);


		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private void clear(){
		try {
			removeFile();
			list = new JSONArray();
			// The cursor is reset with the list so it never points into the discarded array.
			index = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeFile(){
		try {
			File myFile = new File(filePath);

			if (myFile.exists()){
				Log.log("Remove tracking file");
				myFile.delete();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
