package com.mivetro.utilities.resources;

import java.util.Hashtable;

/**
 * Counts, per cache file name, the ads that still use the file; CacheManager does not remove a
 * file while its count is above zero.
 */
public class ReserveManager {
    private static ReserveManager instance;
    private Hashtable<String, Integer> counts = new Hashtable<String, Integer>();

    public static synchronized ReserveManager getInstance() {
        if (instance == null) {
            instance = new ReserveManager();
        }
        return instance;
    }

    public synchronized void reserve(String fileName) {
        Integer count = counts.get(fileName);
        // A fresh name starts at 1, so every name kept in the table has a count of at least 1.
        counts.put(fileName, count == null ? 1 : count + 1);
    }

    public synchronized void unReserve(String fileName) {
        Integer count = counts.get(fileName);
        // An unknown name is a no-op. At count 1 the entry is dropped, which is what isReserved
        // tests.
        if (count == null || count <= 1) {
            counts.remove(fileName);
        } else {
            counts.put(fileName, count - 1);
        }
    }

    /**
     * Drops the name whatever its count, so isReserved is false right after.
     */
    public synchronized void unReserveAll(String fileName) {
        counts.remove(fileName);
    }

    public synchronized boolean isReserved(String fileName) {
        return counts.containsKey(fileName);
    }
}
