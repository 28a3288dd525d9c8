/*
 * Gathers device, app, locale, network and hardware facts on the platform and returns each through
 * its own getter. Most getters catch their own exceptions and return a fallback such as a
 * placeholder string, null, 0 or false, so one failed lookup does not stop the others.
 * createMetadata puts many of these values into one JSON object. initialize sets up the
 * advertising-id helper and logs every value once. The GPU name is static and shared by all
 * instances, and stays null until setGPUName is called.
 */
package play.war.backoffice;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import play.war.backoffice.utilities.AdvertiseId;
import play.war.backoffice.utilities.Configuration;
import com.mivetro.utilities.Log;
import play.war.backoffice.utilities.NetworkUtils;
import play.war.backoffice.utilities.OpenGLUtils;
import play.war.backoffice.utilities.ReferrerReceiver;
import play.war.backoffice.utilities.SystemUtils;

public class DeviceInfoHelper {
    private Context context;

    private OptionStorage storage;

    private String appId;

    /**
     * Static, so a value set through setGPUName is visible to every instance.
     */
    private static String GPUName;


    String sendedReferrer;

    String sendedPushToken;

    String sendedTrackerId;

    public DeviceInfoHelper(Context context, OptionStorage storage, String appId) {
        Log.log("DeviceInfoHelper: appId = " + appId);
        this.context = context;
        this.storage = storage;
        setAppId(appId);
    }

    /**
     * Runs each getter once, so a lookup that falls back to its placeholder shows up in the log at
     * startup.
     */
    public void initialize() {
        AdvertiseId.initialize(context);
        Log.log("[DeviceInfoHelper][initialize]");
        Log.log("[DeviceInfoHelper] GAME_USER_ID = " + Configuration.getInstance().getGameUserId());
        Log.log("[DeviceInfoHelper] CLIENT_TIMESTAMP = " + clientTimestamp());
        Log.log("[DeviceInfoHelper] CLIENT_VERSION = " + clientVersion());
        Log.log("[DeviceInfoHelper] SDK_VERSION = " + SDKVersion());
        Log.log("[DeviceInfoHelper] DEVICE_ID = " + deviceId());
        Log.log("[DeviceInfoHelper] PLATFORM_ID = " + platformId());
        Log.log("[DeviceInfoHelper] DEVICE_NAME = " + deviceName());
        Log.log("[DeviceInfoHelper] OS_VERSION = " + OSVersion());
        Log.log("[DeviceInfoHelper] DIMENSION_X = " + dimensionX());
        Log.log("[DeviceInfoHelper] DIMENSION_Y = " + dimensionY());
        Log.log("[DeviceInfoHelper] IS_OFFLINE = " + isOffline());
        Log.log("[DeviceInfoHelper] RAM_SIZE = " + ramSize());
        Log.log("[DeviceInfoHelper] GPU_TYPE = " + GPUType());
        Log.log("[DeviceInfoHelper] REFERRER = " + referrer());
        Log.log("[DeviceInfoHelper] TRACKER_ID = " + trackerId());
        Log.log("[DeviceInfoHelper] PUSH_TOKEN = " + pushToken());
        Log.log("[DeviceInfoHelper] MAC_ADRESS = " + MACAddress());
        Log.log("[DeviceInfoHelper] RANDOM_UID = " + randomUID());
        Log.log("[DeviceInfoHelper] LANGUAGE = " + language());
        Log.log("[DeviceInfoHelper] BUNDLE_ID = " + clientPackageName());
        Log.log("[DeviceInfoHelper] ADVERTISING_ID = " + advertisingId());
        Log.log("[DeviceInfoHelper] LIMIT_AD_TRACKING = " + limitAdTracking());

    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Unix time in whole seconds; for example 12345678 ms divided by 1000 gives 12345.
     */
    public int clientTimestamp() {
        return (int) (System.currentTimeMillis() / 1000l);
    }

    /**
     * Returns a placeholder string rather than null, so clientVersion, clientVersionCode and
     * bundleId always get a non-null package name to look up.
     */
    public String clientPackageName() {
        try {
            return context.getPackageName();
        } catch (Exception ex) {
            Log.log("[DeviceInfoHelper][getPackageName] Error = " + ex.getMessage());
            return "Unavailable packageName";
        }
    }

    /**
     * Returns null on failure, unlike clientVersionCode, which returns -1.
     */
    public String clientVersion() {
        PackageInfo pInfo;
        try {
            String myPackage = clientPackageName();
            pInfo = context.getPackageManager().getPackageInfo(myPackage, 0);
            return pInfo.versionName;
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][clientVersion] Error = " + e.getMessage());
            return null;
        }
    }

    public int clientVersionCode() {
        PackageInfo pInfo;
        try {
            String myPackage = clientPackageName();
            pInfo = context.getPackageManager().getPackageInfo(myPackage, 0);
            return pInfo.versionCode;
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][clientVersionCode] Error = " + e.getMessage());
            return -1;
        }
    }

    public String SDKVersion() {
        return Constants.SDK_VERSION;
    }

    /**
     * Reads the platform's ANDROID_ID secure setting and falls back to a placeholder string if the
     * lookup throws.
     */
    public String deviceId() {
        try {
            return Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            Log.log("[DeviceInfoHelper][deviceId] Error = " + ex.getMessage());
            return "Unavailable deviceId";
        }
    }

    /**
     * Returns 4 only when BackOffice.store equals the one AndroidStore value checked here; any
     * other value, null included, gives 1.
     */
    public int platformId() {
        if (BackOffice.store == AndroidStore.AmazonAppStore) {
            return Constants.PLATFORM_ID_AMAZON;
        }
        return Constants.PLATFORM_ID_GOOGLE_PLAY;
    }

    public String deviceName() {
        try {
            return Build.MANUFACTURER + " " + Build.MODEL;
        } catch (Exception ex) {
            Log.log("[DeviceInfoHelper][deviceName] Error = " + ex.getMessage());
            return "Unavailable deviceName";
        }
    }

    public String OSVersion() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Has no try/catch, unlike dimensionY, so a failure here reaches the caller. On API 17 and
     * later dimensionY measures the real display size while this uses the window metrics, so the
     * two values can come from different measures.
     */
    public int dimensionX() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    /**
     * Returns 0 when the window service or display lookup throws.
     */
    public int dimensionY() {
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int screenHeight;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                //use new method
                Point size = new Point();
                wm.getDefaultDisplay().getRealSize(size);
                screenHeight = size.y;
            } else {
                //use old method
                DisplayMetrics displaymetrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(displaymetrics);
                screenHeight = displaymetrics.heightPixels;
            }
            return screenHeight;
        } catch (Exception ex) {
            Log.log("[DeviceInfoHelper][dimensionY] Error = " + ex.getMessage());
            return 0;
        }
    }

    /**
     * Density scale factor from the resource display metrics, where 1.0 is the 160 dpi baseline
     * and 2.0 is double that.
     */
    public float getScreenDensity() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    public String advertisingId() {
        return AdvertiseId.getGaid();
    }

    /**
     * True when there is no active network or it is not connected. A lookup exception returns
     * false, so the device then counts as online.
     */
    public boolean isOffline() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return !(activeNetwork != null && activeNetwork.isConnected());
        } catch (Exception ex) {
            Log.log("[DeviceInfoHelper][isOffline] Error = " + ex.getMessage());
            return false;
        }
    }

    /**
     * Result is in megabytes. On API 16 and later, totalMem bytes are divided by 1048576 (1024 ×
     * 1024), so 3221225472 bytes gives 3072. Older devices use getTotalRAM, which already returns
     * megabytes. Returns 0 when the lookup throws.
     */
    public int ramSize() {
        long bytesTotal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                bytesTotal = memInfo.totalMem;
            } catch (Exception ex) {
                Log.log("[DeviceInfoHelper][ramSize] Error = " + ex.getMessage());
                return 0;
            }
            return (int)(bytesTotal / 1.048576E6F);
        } else {
            bytesTotal = getTotalRAM();
            return (int)(bytesTotal);
        }

    }

    /**
     * Reads only the first line of /proc/meminfo, which reports MemTotal in kB. For "MemTotal:
     * 2048000 kB" the last digit run is 2048000, and dividing by 1024 gives 2000 MB. A missing
     * line or a line with no digits makes parsing throw, so the method returns 0.
     */
    public int getTotalRAM() {
        RandomAccessFile reader = null;
        String firstLine = null;
        double totRam = 0;
        String lastValue = "";
        double totRamFinal;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            firstLine = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(firstLine);
            // Keeps the last run of digits found on the line, not the first.
            while (m.find()) {
                lastValue = m.group(1);
            }
            reader.close();

            totRam = Double.parseDouble(lastValue);
            totRamFinal = totRam / 1024;

        } catch (Exception ex) {
            Log.log("[DeviceInfoHelper][getTotalRAM] Error = " + ex.getMessage());
            return 0;
        }
        return (int) totRamFinal;
    }


    public String referrer() {
        return ReferrerReceiver.getReferrer(context);
    }

    public String trackerId() {
        return storage.getTrackerId();
    }

    public String pushToken() {
        return storage.getPushToken();
    }

    /**
     * Looks only at the interface named wlan0. Returns "" when that interface has no hardware
     * address, and null when no such interface exists or enumeration throws.
     */
    public String MACAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Masking with 0xFF turns the signed byte into 0 to 255, so 0xAB gives "ab"
                    // rather than a negative hex string. The padding below turns a single digit
                    // such as "a" into "0a".
                    String hex = Integer.toHexString(aMac & 0xFF);
                    if (hex.length() == 0) {
                        hex = "00";
                    } else if (hex.length() == 1) {
                        hex = "0" + hex;
                    }
                    buf.append(hex + ":");
                }

                // Drops the trailing colon, so bytes 0x0A and 0x1B give "0a:1b". An empty address
                // array leaves the buffer empty and returns "".
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
            Log.log("[DeviceInfoHelper][MACAddress] Error = " + ex.getMessage());
        }
        return null;
    }

    /**
     * The result is deterministic despite the name: the same build fields and serial always give
     * the same UUID. The high half is the hash of seven digits, each the length of one Build field
     * mod 10; a BOARD of length 7 contributes "7". The low half is the hash of the serial, read
     * through reflection.
     */
    public String randomUID() {
        try {
            String devIDShort = "" +
                    Build.BOARD.length() % 10 +
                    Build.BRAND.length() % 10 +
                    Build.CPU_ABI.length() % 10 +
                    Build.DEVICE.length() % 10 +
                    Build.MANUFACTURER.length() % 10 +
                    Build.MODEL.length() % 10 +
                    Build.PRODUCT.length() % 10;

            String serial = null;
            try {
                serial = Build.class.getField("SERIAL").get(null).toString();
                return new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
            } catch (Exception e) {
                // fixed fallback when the serial is not readable
                return new UUID(devIDShort.hashCode(), -905839116).toString();
            }
        } catch (Exception ex) {
            Log.log("[DeviceInfoHelper][randomUID] Error = " + ex.getMessage());
            return null;
        }
    }

    /**
     * Comes from Configuration rather than from the device, so it is separate from randomUID.
     */
    public String installUID() {
        try {
            return Configuration.getInstance().getRandomUID();
        } catch (Exception ex) {
            Log.log("[DeviceInfoHelper][installUID] Error = " + ex.getMessage());
            return null;
        }
    }

    public String language() {
        try {
            return Locale.getDefault().getLanguage();
        } catch (Exception ex) {
            Log.log("[DeviceInfoHelper][language] Error = " + ex.getMessage());
            return null;
        }
    }

    /**
     * Builds language_country and, on API 21 and later, appends the script when there is one:
     * "sr", "RS" and "Latn" give "sr_RS_Latn". An empty country gives "en_" for English. Any
     * exception gives "en".
     */
    public String languageWithCountry() {
        String result = "en";
        try {
            result = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String script = Locale.getDefault().getScript();
                if (script != null && !script.isEmpty()) {
                    result += "_" + script;
                }
            }
        } catch (Exception ex) {
            Log.log("[DeviceInfoHelper][languageWithCountry] Error = " + ex.getMessage());
            result = "en";
        }
        return result;
    }

    public boolean limitAdTracking() {
        return AdvertiseId.isLimitAdTracking();
    }

    public String bundleId() {
        return clientPackageName();
    }

    /**
     * Null until setGPUName has been called on some instance's class.
     */
    public String GPUType() {
        return GPUName;
    }

    public static void setGPUName(String name) {
        GPUName = name;
    }

    public String getApplicationName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Uses the resource configuration's primary locale (API 24 and later) or the older single
     * locale field. This can differ from Locale.getDefault, which language() uses.
     */
    public String getCurrentCountryCode() {
        String result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            result = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        }
        else{
            //noinspection deprecation
            result = context.getResources().getConfiguration().locale.getCountry();
        }
        return result;
    }

    /**
     * Not wrapped in try/catch; the platform returns an empty name when the device is not
     * registered on a network.
     */
    public String getCurrentCarrier(){
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Wi-Fi is checked first, so a device reporting both Wi-Fi and mobile connections gives
     * "wifi".
     */
    public String getActiveNetworkType(){
        if (NetworkUtils.isConnectedWifi(context)) {
            return "wifi";
        }
        else if (NetworkUtils.isConnectedMobile(context)) {
            return "cellular";
        }
        else {
            return "none";
        }
    }

    /**
     * Any exception, including the package not being found, counts as not installed.
     */
    public boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * All puts share one try block, so the first put that throws skips the remaining keys and a
     * partial object is returned. In org.json, putting a null value removes the key, so a null
     * clientVersion leaves app_version out. The app_name key holds the appId passed to the
     * constructor, not the application label.
     */
    public JSONObject createMetadata(){
        JSONObject json = new JSONObject();
        try {
            json.put("app_id", clientPackageName());
            json.put("app_version", clientVersion());
            json.put("app_version_code", clientVersionCode());
            json.put("app_name", getAppId());
            json.put("device_model", Build.MODEL);
            json.put("device_manufacturer", Build.MANUFACTURER);
            json.put("opengl_version", OpenGLUtils.getOpenGLVersion(context));
            json.put("battery_level", SystemUtils.getBatteryPercentage(context));
            json.put("space_total", SystemUtils.getTotalInternalMemorySize());
            json.put("space_free", SystemUtils.getAvailableInternalMemorySize());

            json.put("screen_width", dimensionX());
            json.put("screen_height", dimensionY());
            json.put("screen_dpi", getScreenDensity());
            json.put("cpu_model", SystemUtils.getCPUModel());
            json.put("cpu_make", SystemUtils.getCPUMake());
            json.put("device_ram", ramSize());

            json.put("os_version", OSVersion());
            json.put("os_plartform", platformId());
            json.put("network", getActiveNetworkType());
            json.put("carrier", getCurrentCarrier());
            json.put("country", getCurrentCountryCode());
            json.put("language", language());
            json.put("sdk_version", SDKVersion());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.log("Create metadata exception = " + ex.getMessage());
        }
        return json;
    }
}
