/*
 * Reports whether the active network is connected and of the Wi-Fi or mobile type, using the
 * ConnectivityManager. A missing manager or no active network counts as not connected.
 */
package play.war.backoffice.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The manager is null when the service is unavailable, and getActiveNetworkInfo returns
        // null when there is no default network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
