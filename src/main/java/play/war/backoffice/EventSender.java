/*
 * Builds key/value parameter sets describing the app, device and session, and passes each one to
 * EventController.sendEvent for delivery. sendAppOpen sends the full device snapshot, records the
 * push token, referrer and tracker id it sent on deviceInfo, and saves the current Zenvetix id as
 * the previous one. sendEvent adds a smaller set of common fields to any event and attaches that
 * saved previous id. sendUpdateSettings compares the recorded values with the current ones and
 * reports only those that changed, so it depends on the values last recorded by sendAppOpen or by
 * an earlier sendUpdateSettings.
 */
package play.war.backoffice;

import play.war.backoffice.net.requests.OrderId;
import play.war.backoffice.utilities.Configuration;

public class EventSender {
    private DeviceInfoHelper deviceInfo;
    private EventController eventController;

    public EventSender(DeviceInfoHelper deviceInfo, EventController eventController) {
        this.deviceInfo = deviceInfo;
        this.eventController = eventController;
    }

    public void sendAppOpen() {
        CustomParams customParams = new CustomParams();

        // Each value is read once and recorded before any field is built, so the values sent below
        // are exactly the baseline that sendUpdateSettings later compares against, even if a
        // getter would return something newer on a second call.
        deviceInfo.sendedPushToken = deviceInfo.pushToken();
        deviceInfo.sendedReferrer = deviceInfo.referrer();
        deviceInfo.sendedTrackerId = deviceInfo.trackerId();

        customParams.putString("bo_AppId", deviceInfo.getAppId());
        customParams.putString("bo_Name", "AppOpen");
        customParams.putString("bo_GameUserId", Configuration.getInstance().getGameUserId());
        customParams.putInteger("bo_PlatformId", deviceInfo.platformId());
        customParams.putString("bo_RandomUID", deviceInfo.randomUID());
        customParams.putString("bo_InstallUID", deviceInfo.installUID());
        customParams.putString("bo_ClientVersion", deviceInfo.clientVersion());
        customParams.putString("bo_SDKVersion", deviceInfo.SDKVersion());
        customParams.putInteger("bo_Timestamp", deviceInfo.clientTimestamp());
        customParams.putString("bo_DeviceId", deviceInfo.deviceId());
        customParams.putString("bo_DeviceName", deviceInfo.deviceName());
        customParams.putString("bo_OSVersion", deviceInfo.OSVersion());
        customParams.putInteger("bo_DimensionX", deviceInfo.dimensionX());
        customParams.putInteger("bo_DimensionY", deviceInfo.dimensionY());
        customParams.putInteger("bo_RamSize", deviceInfo.ramSize());
        customParams.putString("bo_GpuType", deviceInfo.GPUType());
        customParams.putString("bo_Language", deviceInfo.language());
        customParams.putString("bo_BundleId", deviceInfo.bundleId());
        customParams.putString("bo_Referrer", deviceInfo.sendedReferrer);
        customParams.putString("bo_MACAdress", deviceInfo.MACAddress());
        // Each event takes its own value from OrderId.nextOrder, here and in sendEvent alike.
        customParams.putInteger("bo_Order", OrderId.nextOrder());
        customParams.putBoolean("bo_LimitAdTracking", deviceInfo.limitAdTracking());
        customParams.putString("bo_SessionId", SessionManager.getInstance().getSessionId());

        // When there is no advertising id, the key is left out rather than sent empty.
        if (deviceInfo.advertisingId() != null)
            customParams.putString("bo_AdvertisingId", deviceInfo.advertisingId());

        customParams.putString("bo_TrackerId", deviceInfo.sendedTrackerId);
        customParams.putString("bo_PushToken", deviceInfo.sendedPushToken);

        int ab = Configuration.getInstance().getAb();
        int group = Configuration.getInstance().getAbGroup();

        // The A/B pair is sent only when both values are nonzero; for example ab = 3 with group =
        // 0 sends neither key.
        if (ab != 0 && group != 0) {
            customParams.putInteger("bo_AB", ab);
            customParams.putInteger("bo_ABGrp", group);
        }

        // The id sent with AppOpen is saved as the previous id, and every later sendEvent attaches
        // that saved value rather than a freshly read one.
        long zenvetixId = Configuration.getInstance().getZenvetixId();
        customParams.putLong("bo_ZenvetixID", zenvetixId);
        Configuration.getInstance().setPreviousZenvetixId(zenvetixId);

        eventController.sendEvent(customParams);
    }

    public void sendUpdateSettings() {
        CustomParams customParams = new CustomParams();

        // Null and "" count as equal, so a token going from null to "" is not reported.
        if (differ(deviceInfo.sendedPushToken, deviceInfo.pushToken())) {
            deviceInfo.sendedPushToken = deviceInfo.pushToken();
            customParams.putString("bo_PushToken", deviceInfo.sendedPushToken);
        }

        if (differ(deviceInfo.sendedReferrer, deviceInfo.referrer())) {
            deviceInfo.sendedReferrer = deviceInfo.referrer();
            customParams.putString("bo_Referrer", deviceInfo.sendedReferrer);
        }

        if (differ(deviceInfo.sendedTrackerId, deviceInfo.trackerId())) {
            deviceInfo.sendedTrackerId = deviceInfo.trackerId();
            customParams.putString("bo_TrackerId", deviceInfo.sendedTrackerId);
        }

        // Nothing is sent when no value changed; if only the referrer changed, the event carries
        // bo_Referrer plus the common fields that sendEvent adds.
        if (customParams.size() > 0)
            sendEvent("UpdateSetting", customParams);
    }

    public void sendEvent(String eventName) {
        sendEvent(eventName, null);
    }

    public void sendEvent(String eventName, CustomParams customParams) {
        // An event without a name is dropped without sending anything.
        if (eventName == null) return;

        if (customParams == null)
            customParams = new CustomParams();

        // The common fields are added to the caller's own CustomParams object, so a caller reusing
        // that object sees these keys in it afterwards.
        customParams.putString("bo_AppId", deviceInfo.getAppId());
        customParams.putString("bo_Name", eventName);
        customParams.putInteger("bo_PlatformId", deviceInfo.platformId());
        customParams.putString("bo_RandomUID", deviceInfo.randomUID());
        customParams.putString("bo_InstallUID", deviceInfo.installUID());
        customParams.putInteger("bo_Timestamp", deviceInfo.clientTimestamp());
        customParams.putInteger("bo_Order", OrderId.nextOrder());
        customParams.putString("bo_DeviceId", deviceInfo.deviceId());
        customParams.putString("bo_MACAdress", deviceInfo.MACAddress());
        customParams.putString("bo_GameUserId", Configuration.getInstance().getGameUserId());
        customParams.putString("bo_ClientVersion", deviceInfo.clientVersion());

        // A session id already supplied by the caller is kept, so an event can be sent under a
        // session other than the current one.
        if (!customParams.containsString("bo_SessionId"))
            customParams.putString("bo_SessionId", SessionManager.getInstance().getSessionId());

        if (deviceInfo.advertisingId() != null)
            customParams.putString("bo_AdvertisingId", deviceInfo.advertisingId());

        int ab = Configuration.getInstance().getAb();
        int group = Configuration.getInstance().getAbGroup();

        if (ab != 0 && group != 0) {
            customParams.putInteger("bo_AB", ab);
            customParams.putInteger("bo_ABGrp", group);
        }

        customParams.putLong("bo_ZenvetixID", Configuration.getInstance().getPreviousZenvetixId());

        eventController.sendEvent(customParams);
    }

    /**
     * Wraps the purchase fields into a "Purchase" event, which sendEvent then completes with the
     * common device and session fields.
     */
    public void purchase(double amount, String currency, String productId, String transactionId,
                  String triggeredId, String triggeredSourceId) {
        CustomParams customParams = new CustomParams();
        customParams.putDouble("Amount", amount);
        customParams.putString("Currency", currency);
        customParams.putString("ProductId", productId);

        // A null or empty transaction id leaves the key out, while the two trigger ids are put as
        // given, null included.
        if (transactionId != null && !transactionId.isEmpty())
            customParams.putString("TransactionId", transactionId);

        customParams.putString("TriggerId", triggeredId);
        customParams.putString("TriggerSourceId", triggeredSourceId);

        sendEvent("Purchase", customParams);
    }

    // true when the values differ, null counting as empty
    private boolean differ(String str1, String str2) {
        // For example differ(null, "abc") compares "" with "abc" and returns true, while
        // differ(null, "") returns false.
        str1 = str1 == null ? "" : str1;
        str2 = str2 == null ? "" : str2;

        return !str1.equals(str2);
    }
}
