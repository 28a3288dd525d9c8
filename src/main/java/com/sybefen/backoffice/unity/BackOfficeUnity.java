/*
 * Static bridge that Unity code calls to drive the BackOffice SDK. Most methods pass their
 * arguments straight through, while a few first adapt Unity-friendly values, such as a store index
 * or delimited event parameters, or turn results into strings. Results that arrive through
 * listeners, initialization and purchase validation, go back to the Unity object named by
 * unityObjectName through UnityPlayer.UnitySendMessage. initSDK registers its listener before
 * starting the SDK. appOpen sets the store and GPU name before opening the session. Calls that
 * need an activity use UnityPlayer.currentActivity.
 */
package com.sybefen.backoffice.unity;

import android.content.Context;

import com.unity3d.player.UnityPlayer;
import com.zenvetix.backoffice.presentation.container.ContainerActivity;

import org.json.JSONObject;

import play.war.backoffice.AndroidStore;
import play.war.backoffice.BackOffice;
import play.war.backoffice.BackOfficeListener;
import play.war.backoffice.CustomParams;
import play.war.backoffice.DeviceInfoHelper;
import play.war.backoffice.ValidatePurchaseListener;
import play.war.backoffice.ValidationStatus;
import com.mivetro.utilities.Log;

public class BackOfficeUnity
{
    /**
     * Name of the Unity GameObject that receives the receiveInitialize and
     * receivePurchaseValidationStatus messages.
     */
    private static String unityObjectName = "BackOffice";

    public static void initSDK()
    {
        Log.log("[BackOfficeUnity][initSDK]");

        // The listener is set before BackOffice.initSDK runs, so it is already in place when the
        // SDK starts.
        BackOffice.setListener(new BackOfficeListener()
        {
            @Override
            public void onInitialize(boolean isEnabled)
            {
                // The flag is sent as the string "true" or "false". Any exception from the send is
                // printed and kept inside the listener.
                try {
                    Log.log("UnityPlayer.UnitySendMessage - receiveInitialize = " + isEnabled);
                    UnityPlayer.UnitySendMessage(unityObjectName, "receiveInitialize", isEnabled + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        BackOffice.initSDK(UnityPlayer.currentActivity, null);
    }

    /**
     * store is an index into AndroidStore.values(), not an enum value.
     */
    public static void appOpen(String appId, String gameUserId, String gpuName, int store, String previousToken, boolean upgradeUser)
    {
        Log.log("[BackOfficeUnity][appOpen]");
        // An out-of-range index such as -1, or one equal to values().length, throws
        // ArrayIndexOutOfBoundsException. It is printed and leaves BackOffice.store at whatever it
        // held before.
        try
        {
            BackOffice.store = AndroidStore.values()[store];
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // NotSpecified, whether it was passed in or left over from before, is replaced with
        // GooglePlay.
        if(BackOffice.store == AndroidStore.NotSpecified)
            BackOffice.store = AndroidStore.GooglePlay;
        DeviceInfoHelper.setGPUName(gpuName);
        BackOffice.appOpen(UnityPlayer.currentActivity, appId, gameUserId, previousToken, upgradeUser);
    }

    /**
     * The shorter overloads pass null for the transaction, trigger and trigger-source ids they do
     * not take.
     */
    public static void purchase(double amount, String currency, String productId)
    {
        BackOffice.purchase(amount, currency, productId, null, null, null);
    }

    public static void purchase(double amount, String currency, String productId, String transactionId)
    {
        BackOffice.purchase(amount, currency, productId, transactionId, null, null);
    }

    public static void purchase(double amount, String currency, String productId, String transactionId, String triggerId, String triggerSourceId)
    {
        BackOffice.purchase(amount, currency, productId, transactionId, triggerId, triggerSourceId);
    }

    public static void setGameUserId(String gameUserId)
    {
        Log.log("setGameUserId = " + gameUserId);
        BackOffice.setGameUserId(gameUserId);
    }

    public static void setLanguageInGame(String language)
    {
        BackOffice.setLanguageInGame(language);
    }

    public static void setFacebookId(String fbId)
    {
        BackOffice.setFacebookId(fbId);
    }

    public static void setFacebookToken(String fbToken)
    {
        BackOffice.setFacebookToken(fbToken);
    }

    public static void setTrackerId(String trackerId)
    {
        BackOffice.setTrackerId(trackerId);
    }

    public static void setReferrer(String referrer)
    {
        BackOffice.setReferrer(referrer);
    }

    public static void setPushToken(String pushToken)
    {
        BackOffice.setPushToken(pushToken);
    }

    public static void setLogEnable(boolean isEnabled)
    {
        BackOffice.setLogEnable(isEnabled);
    }

    public static boolean isInitialized()
    {
        return BackOffice.isInitialized();
    }

    public static String getInstallUID()
    {
        return BackOffice.getInstallUID();
    }

    public static void initSupport()
    {
        BackOffice.initSupport();
    }

    public static void showFAQ()
    {
        BackOffice.showFAQ();
    }

    /**
     * When all three parameter strings are null, the event is sent without parameters. Otherwise
     * each string is split into entries and parsed into one CustomParams. For example, doubles
     * "price=1.5bo_sep\nrate=2" gives putDouble("price", 1.5) and putDouble("rate", 2.0).
     */
    public static void sendEvent(String eventName, String doubles, String longs, String strings)
    {
        if(doubles == null && longs == null && strings == null)
        {
            BackOffice.sendEvent(eventName);
        }
        else
        {
            CustomParams customParams = new CustomParams();
            // Each parameter list holds "key=value" entries separated by "bo_sep\n"
            String[] dbls = doubles.split("bo_sep\n");
            if(dbls.length > 0)
            {
                for (String dbl : dbls)
                {
                    // An entry without '=' is skipped. Splitting at the first '=' keeps any later
                    // '=' in the value, so "a=b=c" gives key "a" and value "b=c".
                    int index = dbl.indexOf("=");
                    if(index != -1)
                    {
                        String key = dbl.substring(0, index);
                        String value = dbl.substring(index + 1, dbl.length());
                        // A value that Double.parseDouble cannot read throws NumberFormatException
                        // out of sendEvent, and no event is sent.
                        customParams.putDouble(key, Double.parseDouble(value));
                    }
                }
            }
            String[] lngs = longs.split("bo_sep\n");
            if(lngs.length > 0)
            {
                for (String lng : lngs)
                {
                    int index = lng.indexOf("=");
                    if(index != -1)
                    {
                        String key = lng.substring(0, index);
                        String value = lng.substring(index + 1, lng.length());
                        // Long values must be whole numbers, so "n=3.5" makes Long.parseLong throw
                        // NumberFormatException.
                        customParams.putLong(key, Long.parseLong(value));
                    }
                }
            }
            String[] strs = strings.split("bo_sep\n");
            if(strs.length > 0)
            {
                for (String str : strs)
                {
                    int index = str.indexOf("=");
                    if(index != -1)
                    {
                        String key = str.substring(0, index);
                        String value = str.substring(index + 1, str.length());
                        // String values are stored as they are, so "k=" stores key "k" with an
                        // empty value.
                        customParams.putString(key, value);
                    }
                }
            }
            BackOffice.sendEvent(eventName, customParams);
        }
    }

    public static void validatePurchase(String purchaseData, String signature)
    {
        try {
            BackOffice.validatePurchase(purchaseData, signature, new ValidatePurchaseListener() {
                @Override
                public void onValidatePurchase(String productItemId, ValidationStatus validationStatus) {
                    try {
                        // The message is the product id and the ValidationStatus ordinal,
                        // separated by a newline, for example "gems_100\n1". The Unity side must
                        // read the number in ValidationStatus declaration order.
                        String statusMessage = productItemId + "\n" + validationStatus.ordinal();
                        UnityPlayer.UnitySendMessage(unityObjectName, "receivePurchaseValidationStatus", statusMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting validation is printed and not rethrown to the
            // Unity caller.
            e.printStackTrace();
        }
    }

    public static void showCreateTicket()
    {
        BackOffice.showCreateTicket();
    }

    /**
     * Returns a JSON string with the keys DeviceId, Locale and Adid. It returns null when no
     * DeviceInfoHelper is available or when building the JSON throws.
     */
    public static String getDeviceInfo()
    {
        try
        {
            DeviceInfoHelper deviceInfoHelper = BackOffice.getDeviceInfoHelper();
            if(deviceInfoHelper != null)
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("DeviceId", deviceInfoHelper.deviceId());
                jsonObject.put("Locale", deviceInfoHelper.languageWithCountry());
                jsonObject.put("Adid", deviceInfoHelper.advertisingId());
                return jsonObject.toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static String getDeviceId()
    {
        Log.log("[BackOfficeUnity][getDeviceId]");
        return BackOffice.getDeviceId();
    }

    public static String getAdvertiseId()
    {
        Log.log("[BackOfficeUnity][getAdvertiseId]");
        return BackOffice.getAdvertiseId();
    }

    public static boolean isAppInstalled(String packageName)
    {
        Log.log("[BackOfficeUnity][isAppInstalled]");
        return BackOffice.isAppInstalled(packageName);
    }

    public static void openInstalledApp(String packageName)
    {
        Log.log("[BackOfficeUnity][openInstalledApp]");
        BackOffice.openInstalledApp(packageName);
    }

    public static void setAbInfo(int groupId, int variantId)
    {
        Log.log("[BackOfficeUnity][setAbInfo] = " + groupId + " : " + variantId);
        BackOffice.setAbInfo(groupId, variantId);
    }

    public static void setZenvetixId(long zenvetixId, String currentToken)
    {
        // The log line records only whether currentToken is present, never its value.
        Log.log("[BackOfficeUnity][setZenvetixId] = " + zenvetixId + " : currentToken = " + (currentToken != null ? "<set>" : "null"));
        BackOffice.setZenvetixId(zenvetixId, currentToken);
    }

    /**
     * Unlike the other entry points, this one takes the Context from its caller instead of using
     * UnityPlayer.currentActivity.
     */
    public static void showSupport(Context context)
    {
        ContainerActivity.start(context);
    }
}
