/*
 * Collects device and app details from DeviceInfoHelper into a string map keyed with bo_ names for
 * a "connect" event. Numeric and boolean values are turned into strings by concatenation or
 * Boolean.toString. Each call takes the next value from OrderId.nextOrder, which increments and
 * persists the shared counter, so OrderId must already be initialized.
 */
package play.war.backoffice.net.requests;

import java.util.HashMap;
import java.util.Map;

import play.war.backoffice.DeviceInfoHelper;

public class ServerRequests
{

    public static void sendConnectRequest(DeviceInfoHelper deviceInfo)
    {
        Map<String, String> requestData = new HashMap<String, String>();

        requestData.put("bo_AppId", deviceInfo.getAppId());
        requestData.put("bo_Name", "connect");
        requestData.put("bo_GameUserId", "777");
        requestData.put("bo_PlatformId", deviceInfo.platformId() + "");
        requestData.put("bo_RandomUID", deviceInfo.randomUID());
        requestData.put("bo_InstallUID", deviceInfo.installUID());
        requestData.put("bo_ClientVersion", deviceInfo.clientVersion());
        requestData.put("bo_SDKVersion", deviceInfo.SDKVersion());
        requestData.put("bo_Timestamp", deviceInfo.clientTimestamp() + "");
        requestData.put("bo_DeviceId", deviceInfo.deviceId());
        requestData.put("bo_DeviceName", deviceInfo.deviceName());
        requestData.put("bo_OSVersion", deviceInfo.OSVersion());
        requestData.put("bo_DimensionX", deviceInfo.dimensionX() + "");
        requestData.put("bo_DimensionY", deviceInfo.dimensionY() + "");
        requestData.put("bo_RamSize", deviceInfo.ramSize() + "");
        requestData.put("bo_GpuType", deviceInfo.GPUType());
        requestData.put("bo_Language", deviceInfo.language());
        requestData.put("bo_BundleId", deviceInfo.bundleId());
        requestData.put("bo_Referrer", deviceInfo.referrer());
        requestData.put("bo_MACAdress", deviceInfo.MACAddress());
        // This advances and saves the shared order counter on every call, whatever is later done
        // with the map.
        requestData.put("bo_Order", OrderId.nextOrder() + "");

        // GoogleADID
        if (deviceInfo.advertisingId() != null)
        {
            requestData.put("bo_AdvertisingId", deviceInfo.advertisingId());
            requestData.put("bo_LimitAdTracking", Boolean.toString(deviceInfo.limitAdTracking()));
        }

    }
}
