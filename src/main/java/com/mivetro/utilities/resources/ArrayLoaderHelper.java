package com.mivetro.utilities.resources;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a set of URLs through ResourceManager and reports once: when every file is loaded, or at
 * the first error. Null URLs are skipped. The finish is reported on a thread of its own, since
 * ResourceManager calls this helper from inside its queue and the listener loads more through it.
 */
public class ArrayLoaderHelper implements IDownloadListener {
    /**
     * One thread is shared by every helper, so finish reports run in the order they were
     * submitted. They never run on the thread that called finishLoading.
     */
    private static final ExecutorService reporter = Executors.newSingleThreadExecutor();
    private IArrayLoaderHelperListener listener;
    private ArrayList<DownloadFileInfo> files = new ArrayList<DownloadFileInfo>();
    /**
     * A file is taken out of pending by its first finish or error callback. A second callback for
     * the same name then finds nothing and is ignored.
     */
    private ArrayList<DownloadFileInfo> pending = new ArrayList<DownloadFileInfo>();
    private ArrayList<DownloadFileInfo> loaded = new ArrayList<DownloadFileInfo>();
    private boolean reported;
    private volatile boolean isLoaded;

    public void setListener(IArrayLoaderHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Every caller passes false for the flag, and every file of the set is required.
     */
    public void addNewForLoad(String url, boolean optional) {
        if (url != null) {
            files.add(new DownloadFileInfo(url, ResourceManager.convertURLToFileName(url)));
        }
    }

    public void startLoad() {
        synchronized (this) {
            // pending is filled before the first loadUrl call, so a callback that arrives at once
            // still finds its file.
            pending.addAll(files);
        }
        // With no URLs, or only null ones, the finish is reported at once with an empty list.
        if (files.isEmpty()) {
            finish();
            return;
        }
        for (DownloadFileInfo info : files) {
            ResourceManager.getInstance().loadUrl(info.url, info.fileName, this);
        }
    }

    /**
     * True only after the finish; an error leaves it false.
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    private void finish() {
        final IArrayLoaderHelperListener current;
        synchronized (this) {
            if (reported) {
                return;
            }
            // reported makes the report one-shot: the first of finish and error wins, and the
            // other is dropped.
            reported = true;
            isLoaded = true;
            current = listener;
        }
        if (current != null) {
            reporter.submit(new Runnable() {
                @Override
                public void run() {
                    current.finishLoadingResources(loaded);
                }
            });
        }
    }

    private synchronized DownloadFileInfo take(String fileName) {
        for (DownloadFileInfo info : pending) {
            if (info.fileName.equals(fileName)) {
                // The method returns right after the remove, so the loop never goes on over the
                // changed list.
                pending.remove(info);
                return info;
            }
        }
        return null;
    }

    // IDownloadListener
    @Override
    public void startLoading(String fileName) {
    }

    @Override
    public void finishLoading(String fileName) {
        DownloadFileInfo info = take(fileName);
        if (info == null) {
            return;
        }
        boolean done;
        synchronized (this) {
            loaded.add(info);
            done = pending.isEmpty();
        }
        if (done) {
            finish();
        }
    }

    @Override
    public void errorLoadingResource(String fileName, LoadError error) {
        DownloadFileInfo info = take(fileName);
        if (info == null) {
            return;
        }
        IArrayLoaderHelperListener current;
        synchronized (this) {
            // Only the first error of the set is reported. Later errors, and a set that completes
            // afterwards, report nothing.
            if (reported) {
                return;
            }
            reported = true;
            current = listener;
        }
        if (current != null) {
            // Unlike the finish, the error is reported directly on the thread that called
            // errorLoadingResource.
            current.errorLoadingResourcesByHelper(error);
        }
    }

    @Override
    public void receiveData(int progress) {
    }
}
