package com.mivetro.utilities.resources;

/**
 * Progress of one download, reported by ResourceLoader.
 */
public interface IDownloadListener {
    void startLoading(String fileName);

    void finishLoading(String fileName);

    void errorLoadingResource(String fileName, LoadError error);

    /**
     * Percent from 0 to 100, and 0 while the total length is unknown.
     */
    void receiveData(int progress);
}
