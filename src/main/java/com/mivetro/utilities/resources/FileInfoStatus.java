package com.mivetro.utilities.resources;

/**
 * State of one file in the download queue; fullSize is 0 until the server has given the length.
 */
public class FileInfoStatus {
    public String fileName;
    public String fileFullPath;
    public String url;
    /**
     * Taken from getContentLength, so it is -1 when no length is sent. It is set to loadedSize
     * once the download ends.
     */
    public int fullSize;
    public int loadedSize;
    public boolean isReady;
}
