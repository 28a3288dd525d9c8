package com.mivetro.constants;

/**
 * Different variables.
 */
public class Constants {
    // Server URL.
    public static String HostUrl = "https://adserver.example/HandleRequestV3.php";
    // URL for video file.
    public static String VideoSuffix = "getVideo/";
    // Url for init request.
    public static String InitializationSuffix = "initialization/";
    // Prefix for saved file.
    public static String FileName = "fileName";
    // Key for transmitting in AdActivity how to open it (landscape or portrait).
    public static String OrientationKey = "orientationKey";
    //Info for json trasmitting.
    public static String JsonAd = "jsonAd";
    // Byte buffer size for reading from server.
    public static int DefaultVideoBufferSize = 307200;
    // Delay between repeat requests, in milliseconds.
    public static int DelayRepeatRequest = 5000;
    // 0.15, it means that 15 percents from full video size will be downloaded for playing.
    public static float VideoBufferPercent = 0.15f;
    // Maximum allowable cache size, 30 Mb.
    public static int MaxCacheSize = 30 * 1024 * 1024;
    // Padding of UI elements in percents.
    public static float UIPadding = 5.0f;
    /**
     * Version string reported to the server as this SDK's version.
     */
    public static String SDKVersion = "0.2.3";
    // Cache directory's name.
    public static String CacheDirectory = "MiveTro";
    // Minimum Android SDK version to show ads. API Level 17 = Android 4.2, 16 = 4.1
    public static int MinAndroidVersion = 16;
    // If not more than this amount of space free on disk, files won't be cached.
    public static long ReservedFreeSpace = 30 * 1024 * 1024;

    // Extra delay before the close button is shown.
    public static int AdditionTimeForShowCloseButton = 5000;
}
