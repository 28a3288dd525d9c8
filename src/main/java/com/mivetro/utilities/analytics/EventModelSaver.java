/*
 * Keeps the queue of pending event strings as a JSONArray in memory, mirrored to
 * mivetro-events-v2.dat in the app's files directory; every change rewrites the whole file.
 * Construction loads that file. Then, once per install as recorded by Configuration's migrated
 * flag, it moves events from the older line-based FileSaver queue into the new one. The public
 * queue methods are synchronized on the instance.
 */
package com.mivetro.utilities.analytics;

import android.content.Context;

import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.Log;
import com.mivetro.utilities.Utilities;

import java.io.File;

import org.json.JSONArray;

public class EventModelSaver {
    private static final String fileName = "mivetro-events-v2.dat";
    private JSONArray events;
    private String filePath;

    public EventModelSaver(Context context) {
        events = readEvents(context);
        migration(context);
    }

    private JSONArray readEvents(Context context) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            // Set even when the file does not exist yet, because synchronize writes to this path
            // later.
            filePath = file.getAbsolutePath();
            if (file.exists()) {
                return new JSONArray(Utilities.readTextFile(filePath));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or unparsable file gives an empty queue.
        return new JSONArray();
    }

    private void migration(Context context) {
        try {
            if (Configuration.getInstance().isMigrated())
                return;
            FileSaver file = new FileSaver(context);
            if (!file.fileExist()) {
                Configuration.getInstance().setMigrated(true);
                return;
            }
            // An old file above 1 MiB (1048576 bytes) is deleted without being read.
            if (file.fileLength() > 1024 * 1024) {
                file.deleteCacheFile();
                Configuration.getInstance().setMigrated(true);
                return; // Drop v1 events
            }
            String event;
            int limit = 0;
            do {
                // Copies at most 200 events; the old file is then deleted, dropping any that
                // remain.
                if (limit++ >= 200)
                    break;
                event = file.getFirstEvent();
                if (event != null) {
                    // A failed save returns without setting the flag, so the next construction
                    // resumes from the remaining old lines.
                    if (!save(event))
                        return;
                    file.removeFirstLine();
                }
            } while (event != null);
            file.deleteCacheFile();
            Configuration.getInstance().setMigrated(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized boolean save(String event) {
        try {
            Log.log("[EventModelSaver] save = " + event);
            events.put(event);
            // The event stays in memory even if the write fails; the return value only reports the
            // write.
            return synchronize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized String getFirstEvent() {
        if (events.length() == 0)
            return null;
        try {
            return events.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized boolean hasSavedEvents() {
        return events.length() > 0;
    }

    public synchronized void removeFirstLine() {
        if (!hasSavedEvents())
            return;
        try {
            events = Utilities.removeInJsonArray(events, 0);
            if (events == null) {
                Log.log("Error, events == null");
                events = new JSONArray();
            }
            synchronize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean synchronize() {
        try {
            return Utilities.writeTextToFile(filePath, events.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
