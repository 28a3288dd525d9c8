/*
 * Downloads remote files into a cache folder one at a time and tracks which ones are saved.
 * loadUrl turns each request into a FileStatusEntity, appends it to waiting and records it by name
 * in files. tryDownloadNextFile hands the head of waiting to the single ResourceLoader whenever
 * that loader is idle. The loader reports back through the IDownloadListener methods, which pop
 * the head, update CacheManager and FileSavedValidator, and start the next entry. initialize must
 * run first, because every path is built from cacheFolder, and FileSavedValidator rather than the
 * disk decides whether a file counts as loaded.
 */
package com.mivetro.utilities.resources;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.mivetro.constants.Constants;
import com.mivetro.profiling.Profiling;
import play.war.backoffice.utilities.Hash;
import com.mivetro.utilities.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class ResourceManager implements IDownloadListener {

    /**
     * Only the URL part after this marker is hashed, so the same creative path served from
     * different hosts maps to one file name.
     */
    private static final String Creatives = "/creatives/";
    private static ResourceManager instance = null;
    /** Contain list of files in queue (loading files) **/
    private ArrayList<FileStatusEntity> waiting = null;
    /**
     * Absolute cache directory chosen by initializeCache; it is null until initialize runs.
     */
    private String cacheFolder;
    /**
     * Entries keyed by file name. When a name is queued again the first entry is kept here, while
     * waiting still gets every request.
     */
    private Hashtable<String, FileStatusEntity> files = null;
    /**
     * The only downloader; its busy flag keeps downloads sequential.
     */
    private ResourceLoader loader = null;

    /**
     * The loader reports progress, completion and errors back to this instance.
     */
    public ResourceManager() {
        waiting = new ArrayList<FileStatusEntity>();
        files = new Hashtable<String, FileStatusEntity>();
        loader = new ResourceLoader();
        loader.setListener(this);
    }

    public static String convertURLToFileName(String url) {
        if (url == null) {
            return "emptyName";
        }
        // Check extensions: a dot before the last '/' is in the host or a folder, not an extension.
        int indexDot = url.lastIndexOf(".");
        if (indexDot == -1 || indexDot < url.lastIndexOf("/")) {
            Log.log("[ResourceManager][convertURLToFileName] Can't parse file extension.");
            return Hash.hashMD5(url);
        }

        // Parse path from URL
        int indexPath = url.indexOf(Creatives);
        // If "/creatives/" is absent, indexPath is -1 and the whole URL, scheme included, is
        // hashed.
        String path = url.substring(indexPath == -1 ? 0 : indexPath + Creatives.length());
        // The extension runs from the last dot to the end, so any query string after it stays in
        // the name.
        String extension = url.substring(indexDot);

        return Hash.hashMD5(path) + extension;
    }

    public String pathToFile(String fileName) {
        return cacheFolder + File.separator + fileName;
    }

    public String pathToFileFromURL(String url) {
        return pathToFile(convertURLToFileName(url));
    }

    public String pathToCacheDirectory() {
        return cacheFolder;
    }

    public static ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * Must be called before loadUrl or any path method, since it sets cacheFolder.
     */
    public void initialize(Context context) {
        initializeCache(context);
    }

    public synchronized void loadUrl(String url, IDownloadListener listener) {
        loadUrl(url, convertURLToFileName(url), listener);
    }

    /**
     * Queues the URLs in list order with one shared listener.
     */
    public synchronized void loadUrl(ArrayList<String> urls, IDownloadListener listener) {
        for (String url : urls) {
            loadUrl(url, listener);
        }
    }

    /**
     * A file that is already loaded is reported to the listener at once, synchronously and under
     * the instance lock, and is not queued. Otherwise a new status entry is queued. The callbacks
     * finishLoading and errorLoadingResource hold the same lock, so queue changes do not
     * interleave.
     */
    public synchronized void loadUrl(String url, String fileName, IDownloadListener listener) {
        try {
            if (isLoaded(fileName)) {
                listener.finishLoading(fileName);
                return;
            }
            Log.log("[ResourceManager][loadUrl] File: " + fileName);
            String fullPath = pathToFile(fileName);
            FileInfoStatus loadInfo = new FileInfoStatus();
            loadInfo.fileName = fileName;
            loadInfo.fileFullPath = fullPath;
            loadInfo.url = url;

            FileStatusEntity status = new FileStatusEntity();
            status.listener = listener;
            status.fileInfo = loadInfo;
            // A duplicate name is still added to waiting, so one file can be queued more than
            // once.
            if (!this.files.containsKey(fileName)) {
                this.files.put(fileName, status);
            }
            waiting.add(status);

            // If the loader is busy, the entry waits until the active download's callback advances
            // the queue.
            tryDownloadNextFile();
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ResourceManager", "loadUrl", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Only the queue head, the file being downloaded, has load info; any other name, or an empty
     * queue, gives null.
     */
    public FileInfoStatus getLoadInfo(String fileName) {
        if ((waiting.size() > 0) && (waiting.get(0).fileInfo.fileName.equals(fileName))) {
            return waiting.get(0).fileInfo;
        }
        return null;
    }

    public void cancelLoading(String fileName) {

    }

    public boolean existFile(String filePath) {
        try {
            File file = new File(filePath);
            return (file.exists());
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ResourceManager", "existFile", ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    public boolean existFileWithName(String fileName) {
        String filePath = pathToFile(fileName);
        return existFile(filePath);
    }

    /**
     * True once a name has been queued and not removed, whether or not its download has finished.
     */
    public boolean containFile(String fileName) {
        return files.containsKey(fileName);
    }

    /**
     * If StatFs throws, this returns true so downloads are not blocked. Example: 4096-byte blocks
     * with 1000 available give 4,096,000 bytes, which are compared with
     * Constants.ReservedFreeSpace.
     */
    public boolean hasFreeSpace() {
        try {
            StatFs stat = new StatFs(this.cacheFolder);
            long bytesAvailable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                // The cast to long comes before the multiply, so the product of the two ints
                // cannot overflow.
                bytesAvailable = stat.getBlockSize() * (long) stat.getAvailableBlocks();
            }
            return (bytesAvailable > Constants.ReservedFreeSpace);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    // Private methods
    private void tryDownloadNextFile() {
        // A head that is already loaded is reported to its own listener and dropped, and the
        // method then recurses. A run of cached files at the front is therefore drained in one
        // call.
        try {
            if (waiting.size() == 0) {
                return;
            }
            // Get next file
            FileStatusEntity status = waiting.get(0);
            if (!loader.isBusy()) {
                if (isLoaded(status.fileInfo.fileName)) {
                    status.listener.finishLoading(status.fileInfo.fileName);
                    // Remove from the list.
                    waiting.remove(0);
                    // Check with next element from the list.
                    tryDownloadNextFile();
                    return;
                }
                loader.load(status);
            }
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ResourceManager", "tryDownloadNextFile", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Size is looked up in this order: the saved file's length (cast to int), then a positive
     * fullSize from any queued request for the name, then the stored entry's fullSize, and finally
     * 0.
     */
    private int fileSize(String fileName) {
        try {
            if (isLoaded(fileName)) {
                File file = new File(pathToFile(fileName));
                return (int) file.length();
            }
            // Check valid value on the queue.
            for (FileStatusEntity status : waiting) {
                if (status.fileInfo.fileName.equals(fileName) && status.fileInfo.fullSize > 0) {
                    return status.fileInfo.fullSize;
                }
            }
            // Check valid value on file storage.
            if (files.containsKey(fileName)) {
                FileStatusEntity status = files.get(fileName);
                return status.fileInfo.fullSize;
            }
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ResourceManager", "fileSize", ex.getMessage());
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * If any step throws, the error is reported and the later steps are skipped.
     */
    public void removeFile(String fileName) {
        Log.log("removeFile: " + fileName);
        try {
            String filePath = pathToFile(fileName);
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            files.remove(fileName);
            FileSavedValidator.getInstance().remove(fileName);
            CacheManager.getInstance().removeFile(fileName);
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ResourceManager", "removeFile", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * When the validator says the file is not loaded, the stored entry's isReady is cleared as a
     * side effect.
     */
    public boolean isLoaded(String fileName) {
        FileStatusEntity status = files.get(fileName);
        boolean isLoaded = FileSavedValidator.getInstance().isLoaded(fileName);
        if ((!isLoaded) && (status != null)) {
            status.fileInfo.isReady = false;
        }
        return isLoaded;
    }

    /**
     * Tries three locations in turn, each with Constants.CacheDirectory appended: the external
     * cache (API 19+), the internal cache, then the files folder. A location is accepted when its
     * folder exists or mkdir succeeds; an exception or a failed mkdir moves on to the next.
     */
    private void initializeCache(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File dir = context.getExternalCacheDir();
                if (dir != null) {
                    File cacheFolder = new File(dir.getAbsolutePath() + File.separator + Constants.CacheDirectory);

                    // The path is assigned before the checks, so if every attempt fails
                    // cacheFolder holds the last path tried.
                    this.cacheFolder = cacheFolder.getAbsolutePath();
                    if (cacheFolder.exists()) {
                        return;
                    }
                    if (cacheFolder.mkdir()) {
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ResourceManager", "initializeCache|Externl", ex.getMessage());
            Log.log("[ResourceManager][initializeCache] Can't get cache at external storage.");
        }
        try {
            File dir = context.getCacheDir();
            if (dir != null) {
                File cacheFolder = new File(dir.getAbsolutePath() + File.separator + Constants.CacheDirectory);
                this.cacheFolder = cacheFolder.getAbsolutePath();
                if (cacheFolder.exists()) {
                    return;
                }
                if (cacheFolder.mkdir()) {
                    return;
                }
            }
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ResourceManager", "initializeCache|Internal", ex.getMessage());
            Log.log("[ResourceManager][initializeCache] Can't get cache at internal storage.");
        }

        try {
            File dir = context.getFilesDir();
            if (dir != null) {
                File cacheFolder = new File(dir.getAbsolutePath() + File.separator + Constants.CacheDirectory);
                this.cacheFolder = cacheFolder.getAbsolutePath();
                if (cacheFolder.exists()) {
                    return;
                }
                if (cacheFolder.mkdir()) {
                    return;
                }
            }
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ResourceManager", "initializeCache|DataDir", ex.getMessage());
            Log.log("[ResourceManager][initializeCache] Can't get path at internal storage.");
        }
    }

    /**
     * Unlike removeFile, this keeps the file on disk and its validator and cache records.
     */
    public void removeLink(String fileName) {
        files.remove(fileName);
    }

    // Methods IDownloadListener
    @Override
    public synchronized void errorLoadingResource(String fileName, LoadError error) {
        if (waiting.size() == 0) {
            return;
        }
        // Mark the end of queued file.
        waiting.remove(0);
        // Update disk cache
        CacheManager.getInstance().updateInformationOfFile(fileName);
        this.files.remove(fileName);

        // Continue download the list of next files.
        tryDownloadNextFile();
    }

    @Override
    public void startLoading(String fileName) {
    }

    /**
     * An empty queue, or a head whose name differs from fileName, is only logged and leaves the
     * queue unchanged.
     */
    @Override
    public synchronized void finishLoading(String fileName) {
        try {
            if (waiting.size() == 0) {
                Log.log("[ResourceManager][finishLoading] Error, waiting list is empty.");
                return;
            }
            if (!waiting.get(0).fileInfo.fileName.equals(fileName)) {
                Log.log("[ResourceManager][finishLoading] Error, diferrent object.");

                return;
            }
            // Read before the head is removed, because getLoadInfo only answers for the head.
            int fullSize = getLoadInfo(fileName).fullSize;
            // Mark the end of queued file.
            waiting.remove(0);
            // Update disk cache
            CacheManager.getInstance().updateInformationOfFile(fileName);

            // From here on isLoaded returns true for this name.
            FileSavedValidator.getInstance().setFullLoaded(fileName, fullSize);

            // Continue download the list of next files.
            tryDownloadNextFile();
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ResourceManager", "finishLoading", ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void receiveData(int progress) {
    }


}
