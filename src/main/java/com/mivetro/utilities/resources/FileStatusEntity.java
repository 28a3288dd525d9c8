package com.mivetro.utilities.resources;

/**
 * One queued download with the listener of the request that queued it.
 */
public class FileStatusEntity {
    /**
     * Gets each step after the ResourceLoader's own listener.
     */
    public IDownloadListener listener;
    public FileInfoStatus fileInfo;
}
