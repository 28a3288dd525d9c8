/*
 * Pairs a download URL with the cache file name it is saved under.
 */
package com.mivetro.utilities.resources;

public class DownloadFileInfo {
    public String url;
    public String fileName;

    public DownloadFileInfo(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }
}
