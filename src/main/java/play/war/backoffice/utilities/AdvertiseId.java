/*
 * Reads the device advertising id and limit-ad-tracking flag through a lazily created singleton
 * behind static methods. initialize and setContext both query Google Play services'
 * AdvertisingIdClient. If that throws, the error text is kept and both values are read from the
 * system secure settings instead. The getters return whatever the last query left: null id and
 * error and a false flag until a query sets them.
 */
package play.war.backoffice.utilities;

import com.mivetro.utilities.Log;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertiseId {

    /**
     * Volatile so values written on the querying thread are seen by readers on other threads.
     */
    private volatile String gaid;
    private volatile String error;
    private volatile boolean isLAT;

    private static AdvertiseId instance;

    //----------------------------------------------------------
    // Public methods
    //----------------------------------------------------------

    public static void initialize(Context context) {
        getInstance().requestGAID(context);
    }

    /**
     * The ad SDK hands over its context on its worker thread, which then reads the id.
     */
    public static void setContext(Context context) {
        initialize(context);
    }

    public static String getGaid() {
        return getInstance().gaid;
    }

    public static String getError() {
        return getInstance().error;
    }

    public static boolean isLimitAdTracking() {
        return getInstance().isLAT;
    }

    //----------------------------------------------------------
    // Realization of Public methods
    //----------------------------------------------------------

    private static synchronized AdvertiseId getInstance() {
        if (instance == null)
            instance = new AdvertiseId();

        return instance;
    }

    private void requestGAID(final Context context) {
        try {
            // A blocking call; AdvertisingIdClient refuses to run on the main thread, so a call
            // from there throws and takes the fallback path.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            isLAT = adInfo.isLimitAdTrackingEnabled();
            // The id is read only when tracking is not limited; a limited device leaves gaid at
            // its earlier value.
            if (!isLAT)
                gaid = adInfo.getId();
        }
        catch (Exception e)
        {
            error = "AdvertiseId = " + e;
            Log.log("[DeviceInfoHelper][requestGAID] Error = " + error);
            tryGetForAmazon(context);
        }
    }

    private void tryGetForAmazon(Context context)
    {
        try
        {
            ContentResolver cr = context.getContentResolver();
            // getInt without a default throws when the setting is absent, which lands in the catch
            // below with neither field changed.
            boolean limitAdTracking = Settings.Secure.getInt(cr, "limit_ad_tracking") != 0;

            // If LAT is not enabled then read the GAID
            if(!limitAdTracking)
                gaid = Settings.Secure.getString(cr, "advertising_id");

            isLAT = limitAdTracking;
        }
        catch (Exception e)
        {
            Log.log("[DeviceInfoHelper][tryGetForAmazon] Error = " + e.getMessage());
        }
    }
}
