package com.mivetro.utilities.resources;

import com.mivetro.constants.Constants;
import com.mivetro.utilities.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Keeps the cache folder under Constants.MaxCacheSize: after each download it removes the files
 * updated longest ago that ReserveManager does not hold. The order starts from the files on disk,
 * oldest first.
 */
public class CacheManager {
    private static CacheManager instance;
    /** File names, the one updated longest ago first. */
    private LinkedHashSet<String> names = new LinkedHashSet<String>();

    public CacheManager() {
        String folder = ResourceManager.getInstance().pathToCacheDirectory();
        // A null path or an unreadable folder gives an empty order; files appear as they are
        // updated.
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files != null) {
            // Oldest lastModified first, the same order that updates keep by moving a name to the
            // end.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File file : files) {
                names.add(file.getName());
            }
        }
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * Only forgets the file: ResourceManager.removeFile calls this after deleting it.
     */
    public synchronized void removeFile(String fileName) {
        names.remove(fileName);
    }

    public void updateInformationOfFile(String fileName) {
        List<String> victims = new ArrayList<String>();
        synchronized (this) {
            // Removing and re-adding moves the name to the end, the most recent place. A name
            // whose file is gone stays out.
            names.remove(fileName);
            if (new File(ResourceManager.getInstance().pathToFile(fileName)).exists()) {
                names.add(fileName);
            }
            // Sums every known name; a name whose file no longer exists adds 0, since File.length
            // is 0 for a missing file.
            long total = 0;
            for (String name : names) {
                total += fileLength(name);
            }
            // Removes from the oldest end, skipping reserved files, until the total fits. Example:
            // limit 100 and sizes 60, 30, 40 give a total of 130. Removing the 60 leaves 70, and
            // the loop stops. If the 60 were reserved, the 30 would go, leaving exactly 100.
            for (String name : names) {
                if (total <= Constants.MaxCacheSize) {
                    break;
                }
                if (!ReserveManager.getInstance().isReserved(name)) {
                    total -= fileLength(name);
                    victims.add(name);
                }
            }
        }
        // Removed outside the lock: ResourceManager.removeFile calls back into removeFile above.
        for (String name : victims) {
            Log.log("[CacheManager][updateInformationOfFile] Cache is full, remove " + name);
            ResourceManager.getInstance().removeFile(name);
        }
    }

    private long fileLength(String fileName) {
        return new File(ResourceManager.getInstance().pathToFile(fileName)).length();
    }
}
