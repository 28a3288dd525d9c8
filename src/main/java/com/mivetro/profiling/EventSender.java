/*
 * Builds a CustomParams argument set from DeviceInfoHelper values and hands it to
 * EventController.sendEvent. sendAppOpen sends the full device profile; sendEvent adds a shorter
 * common set to arguments the caller supplies, and both purchase and sendUpdateSettings go through
 * it. Each built event copies the current game user id into deviceInfo.sendedGameUserId and takes
 * one number from OrderId.nextOrder(), which lets sendUpdateSettings tell whether the id changed
 * since the last event.
 */
package com.mivetro.profiling;

import play.war.backoffice.net.requests.OrderId;
import play.war.backoffice.CustomParams;

public class EventSender {
    private DeviceInfoHelper deviceInfo;
    private EventController eventController;

    public EventSender(DeviceInfoHelper deviceInfo, EventController eventController) {
        this.deviceInfo = deviceInfo;
        this.eventController = eventController;
    }

    public void sendAppOpen() {
        CustomParams customParams = new CustomParams();
        // Recording the id before sending means a later sendUpdateSettings sees no change unless
        // setGameUserId is called in between.
        deviceInfo.sendedGameUserId = deviceInfo.getGameUserId();
        customParams.putString(ArgumentConstants.APP_ID, deviceInfo.appId());
        customParams.putString(ArgumentConstants.EVENT_NAME, "AppOpen");
        customParams.putString(ArgumentConstants.GAME_USER_ID, deviceInfo.sendedGameUserId);
        customParams.putInteger(ArgumentConstants.PLATFORM_ID, deviceInfo.platformId());
        customParams.putString(ArgumentConstants.RANDOM_UID, deviceInfo.randomUID());
        customParams.putString(ArgumentConstants.CLIENT_VERSION, deviceInfo.clientVersion());
        customParams.putString(ArgumentConstants.SDK_VERSION, deviceInfo.SDKVersion());
        customParams.putInteger(ArgumentConstants.CLIENT_TIMESTAMP, deviceInfo.clientTimestamp());
        customParams.putString(ArgumentConstants.DEVICE_ID, deviceInfo.deviceId());
        customParams.putString(ArgumentConstants.DEVICE_NAME, deviceInfo.deviceName());
        customParams.putString(ArgumentConstants.OS_VERSION, DeviceInfoHelper.OSVersion());
        customParams.putInteger(ArgumentConstants.DIMENSION_X, deviceInfo.dimensionX());
        customParams.putInteger(ArgumentConstants.DIMENSION_Y, deviceInfo.dimensionY());
        customParams.putInteger(ArgumentConstants.RAM_SIZE, deviceInfo.ramSize());
        customParams.putString(ArgumentConstants.GPU_TYPE, deviceInfo.GPUType());
        customParams.putString(ArgumentConstants.LANGUAGE, deviceInfo.language());
        customParams.putString(ArgumentConstants.BUNDLE_ID, deviceInfo.bundleId());
        // Reads the package-private sendedReferrer field rather than calling referrer().
        customParams.putString(ArgumentConstants.REFERRER, deviceInfo.sendedReferrer);
        customParams.putString(ArgumentConstants.MAC_ADRESS, deviceInfo.MACAddress());
        customParams.putInteger(ArgumentConstants.ORDER, OrderId.nextOrder());
        customParams.putBoolean(ArgumentConstants.LIMIT_AD_TRACKING, deviceInfo.limitAdTracking());

        // The advertising id key is added only when a value exists, so a missing id leaves the key
        // out rather than sending null.
        if (deviceInfo.advertisingId() != null) {
            customParams.putString(ArgumentConstants.ADVERTISING_ID, deviceInfo.advertisingId());
        }

        eventController.sendEvent(customParams);
    }

    public void sendUpdateSettings() {
        CustomParams customParams = new CustomParams();
        // The new params are always empty, so this sends only when the user id differs from the
        // one last sent.
        if (customParams.size() > 0 || differ(deviceInfo.sendedGameUserId, deviceInfo.getGameUserId())) {
            // sendEvent overwrites sendedGameUserId, so two calls in a row with no new id send
            // only one event.
            sendEvent("UpdateSetting", customParams);
        }
    }

    public void sendEvent(String eventName) {
        sendEvent(eventName, null);
    }

    public void sendEvent(String eventName, CustomParams customParams) {
        // A null name sends nothing. Null arguments are replaced by an empty set, so
        // sendEvent(String) produces only the common keys.
        if (eventName == null) return;
        if (customParams == null) customParams = new CustomParams();

        // Unlike sendAppOpen, this does not attach screen size, RAM, language or the other device
        // details.
        deviceInfo.sendedGameUserId = deviceInfo.getGameUserId();
        customParams.putString(ArgumentConstants.APP_ID, deviceInfo.appId());
        customParams.putString(ArgumentConstants.EVENT_NAME, eventName);
        customParams.putInteger(ArgumentConstants.PLATFORM_ID, deviceInfo.platformId());
        customParams.putString(ArgumentConstants.RANDOM_UID, deviceInfo.randomUID());
        customParams.putInteger(ArgumentConstants.CLIENT_TIMESTAMP, deviceInfo.clientTimestamp());
        customParams.putInteger(ArgumentConstants.ORDER, OrderId.nextOrder());
        customParams.putString(ArgumentConstants.DEVICE_ID, deviceInfo.deviceId());
        customParams.putString(ArgumentConstants.MAC_ADRESS, deviceInfo.MACAddress());
        customParams.putString(ArgumentConstants.GAME_USER_ID, deviceInfo.sendedGameUserId);
        customParams.putString(ArgumentConstants.CLIENT_VERSION, deviceInfo.clientVersion());

        if (deviceInfo.advertisingId() != null) {
            customParams.putString(ArgumentConstants.ADVERTISING_ID, deviceInfo.advertisingId());
        }

        eventController.sendEvent(customParams);
    }

    // Amount of the item in decimal form
    public void purchase(double amount, String currency, String productId, String transactionId) {
        CustomParams customParams = new CustomParams();
        customParams.putDouble(ArgumentConstants.AMOUNT, amount);
        customParams.putString(ArgumentConstants.CURRENCY, currency); // Example: USD
        customParams.putString(ArgumentConstants.PRODUCT_ID, productId);
        // A null or empty transaction id is left out, while amount, currency and product id are
        // always passed to CustomParams.
        if (transactionId != null && !transactionId.isEmpty())
            customParams.putString(ArgumentConstants.TRANSACTION_ID, transactionId);
        sendEvent("Purchase", customParams);
    }

    /**
     * Null and empty count as equal, so differ(null, "") is false while differ("a", null) is true.
     */
    private boolean differ(String s1, String s2) {
        if (s1 == null) s1 = "";
        if (s2 == null) s2 = "";
        return !s2.equals(s1);
    }

}
