package com.mivetro.utilities.resources;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Remembers, across restarts, the size of each cache file whose download ended; a file counts as
 * loaded only while it is on disk at that size, so a partly downloaded file never does.
 */
public class FileSavedValidator {
    private static final String PrefsName = "mivetroSavedFiles";
    private static FileSavedValidator instance;
    private SharedPreferences prefs;

    public static synchronized FileSavedValidator getInstance() {
        if (instance == null) {
            instance = new FileSavedValidator();
        }
        return instance;
    }

    /**
     * Until this is called, isLoaded is always false and every write is dropped.
     */
    public void initialize(Context context) {
        prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
    }

    public boolean isLoaded(String fileName) {
        if (prefs == null || fileName == null) {
            return false;
        }
        // -1 marks a name never recorded. A recorded 0 still counts, for an empty file that
        // exists.
        long size = prefs.getLong(fileName, -1);
        File file = new File(ResourceManager.getInstance().pathToFile(fileName));
        return size >= 0 && file.exists() && file.length() == size;
    }

    public void setFullLoaded(String fileName, long size) {
        if (prefs != null) {
            // commit writes at once, so the record is there even if the app stops right after.
            prefs.edit().putLong(fileName, size).commit();
        }
    }

    public void remove(String fileName) {
        if (prefs != null) {
            prefs.edit().remove(fileName).commit();
        }
    }
}
