/*
 * load marks the loader busy before the queued download runs, so isBusy is already true for a
 * submitted file. download checks free space, requires HTTP 200, then streams into fileFullPath
 * while updating the shared FileInfoStatus counts. Any exception along the way deletes the partial
 * file and ends as ErrorDownload. setListener must come before load, since every step calls the
 * loader's listener without a null check.
 */
package com.mivetro.utilities.resources;

import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file at a time on its own thread. The file grows on disk as data comes, so
 * playback can start before the download ends. Each step is reported to the loader's listener
 * (ResourceManager) first and then to the listener of the entity, and the loader is no longer busy
 * when the end is reported.
 */
public class ResourceLoader {
    private IDownloadListener listener;
    /**
     * Written on the caller's thread in load and on the download thread; volatile so isBusy reads
     * the latest value.
     */
    private volatile boolean busy;
    /**
     * One thread, so loads queued back to back run one after another in submit order.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();

    public void setListener(IDownloadListener listener) {
        this.listener = listener;
    }

    public boolean isBusy() {
        return busy;
    }

    public void load(final FileStatusEntity status) {
        busy = true;
        service.submit(new Runnable() {
            @Override
            public void run() {
                download(status);
            }
        });
    }

    private void download(FileStatusEntity status) {
        FileInfoStatus info = status.fileInfo;
        HttpURLConnection con = null;
        try {
            // No connection is opened and the catch is not reached, so a file already at the path
            // stays.
            if (!ResourceManager.getInstance().hasFreeSpace()) {
                reportError(status, LoadError.ErrorNoFreeSpace);
                return;
            }
            con = (HttpURLConnection) new URL(info.url).openConnection();
            // Any status other than 200 throws into the catch below, so it ends as ErrorDownload.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + con.getResponseCode() + " for " + info.url);
            }
            // -1 when the server sends no length; progress then stays 0, and fullSize is set after
            // the read.
            info.fullSize = con.getContentLength();
            info.loadedSize = 0;
            info.isReady = false;
            listener.startLoading(info.fileName);
            status.listener.startLoading(info.fileName);

            InputStream in = con.getInputStream();
            // Opening the stream truncates any file already at the path.
            FileOutputStream out = new FileOutputStream(info.fileFullPath);
            try {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    out.flush();
                    info.loadedSize += count;
                    // 100L keeps the product in long: 30,000,000 bytes loaded times 100 would pass
                    // the int limit. With 8,192 of 32,768 bytes it gives 25.
                    int progress = info.fullSize > 0 ? (int) (100L * info.loadedSize / info.fullSize) : 0;
                    listener.receiveData(progress);
                    status.listener.receiveData(progress);
                }
            } finally {
                // Both streams close even when a read or write throws; the exception then reaches
                // the catch.
                out.close();
                in.close();
            }
            if (info.fullSize <= 0) {
                info.fullSize = info.loadedSize;
            }
            info.isReady = true;
            // Cleared before the finish callbacks, so a listener that queues the next file sees
            // the loader free.
            busy = false;
            listener.finishLoading(info.fileName);
            status.listener.finishLoading(info.fileName);
        } catch (Exception ex) {
            Profiling.sendEvent("Error", "ResourceLoader", "download", ex.getMessage());
            Log.log("[ResourceLoader][download] Error: " + ex.getMessage());
            // Removes the partly written file so a partial file does not stay in the cache.
            new File(info.fileFullPath).delete();
            reportError(status, LoadError.ErrorDownload);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private void reportError(FileStatusEntity status, LoadError error) {
        busy = false;
        listener.errorLoadingResource(status.fileInfo.fileName, error);
        status.listener.errorLoadingResource(status.fileInfo.fileName, error);
    }
}
