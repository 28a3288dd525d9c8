package com.mivetro;

/**
 * Why an ad or a rewards request failed. The server sends these as integers and the SDK reads them
 * as AdError.values()[n], so the order below is the wire code: NoConnectionToServer = 0,
 * ErrorNoAds = 1, ErrorNoFreeDiskSpace = 2. New values go at the end.
 */
public enum AdError {
    NoConnectionToServer,
    ErrorNoAds,
    /**
     * Wire code 2. A new value takes code 3.
     */
    ErrorNoFreeDiskSpace
}
