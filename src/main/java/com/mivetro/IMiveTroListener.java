package com.mivetro;

/**
 * Callbacks of the MiveTro SDK, implemented by the app and set with MiveTro.setListener. They are
 * called on the main thread.
 */
public interface IMiveTroListener {
    void videoDidCache(String placementName);

    void videoDidFailToLoad(String placementName, AdError error);

    void videoWindowWillDisplay(String placementName);

    void videoWindowDidDisplay(String placementName);

    void videoDidDismiss(String placementName);

    void videoWindowWillClose(String placementName);

    void videoWindowDidClose(String placementName);

    void videoPostViewDidClick(String placementName);

    void videoReceiveReward(String placementName);

    /**
     * @return true when the app has processed the rewards, so they are removed on the server.
     */
    boolean receiveMotivatedRewards(MotivatedRewardInfo[] rewards);

    /**
     * Receives NoConnectionToServer for a failed or unreadable answer; otherwise it receives the
     * AdError of the server's error code.
     */
    void failedRequestMotivatedRewards(AdError error);
}
