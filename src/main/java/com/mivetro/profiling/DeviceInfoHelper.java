/*
 * Collects facts about the app, device and user for event arguments, with one getter per fact that
 * reads Android system services, Build fields, a system file or preferences. Most getters catch
 * exceptions, log them and return a placeholder string, null or 0 instead of throwing. The game
 * user id is the one piece of mutable state: it is loaded from and saved to SharedPreferences, and
 * EventSender copies it into the package-private sendedGameUserId each time it builds an event.
 * The GPU name is a static shared by all instances and stays null until setGPUName is called.
 */
package com.mivetro.profiling;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import play.war.backoffice.utilities.AdvertiseId;
import com.mivetro.utilities.Log;
import play.war.backoffice.utilities.SDKVersion;
import play.war.backoffice.utilities.ReferrerReceiver;

import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfoHelper {
    /**
     * Used both as the SharedPreferences file name and as the key inside that file.
     */
    private static String GameUserIdKey = "gameUserId";

    private Context context;
    private String appId, gameUserId;
    /**
     * Package-private so that EventSender can write sendedGameUserId and read sendedReferrer
     * directly; sendUpdateSettings compares the stored id with the current one.
     */
    String sendedReferrer, sendedPushToken, sendedTrackerId, sendedGameUserId;

    private static String GPUName;

    /**
     * An explicit id is kept but not saved here. Only a null id triggers loading the saved value,
     * which stays null if nothing was ever stored or the read throws.
     */
    public DeviceInfoHelper(Context context, String appId, String gameUserId) {
        this.context = context;
        this.appId = appId;
        this.gameUserId = gameUserId;
        if (gameUserId == null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences(GameUserIdKey, android.content.Context.MODE_PRIVATE);
                this.gameUserId = prefs.getString(GameUserIdKey, null);
                Log.log("Loaded gameUserId = " + this.gameUserId);
            } catch (Exception e) {
                Log.log("[DeviceInfoHelper][DeviceInfoHelper] error = " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Passes the context to AdvertiseId, whose getters back advertisingId() and limitAdTracking().
     */
    public void initialize() {
        AdvertiseId.initialize(context);
    }

    public String appId() {
        return appId;
    }

    /**
     * Returns true only when the id actually changes; a null id or the current id leaves the state
     * alone and returns false. The field is updated before the write, so a failed save is only
     * logged and the method still returns true. apply() saves in the background.
     */
    public boolean setGameUserId(String gameUserId) {
        if (gameUserId == null || gameUserId.equals(this.gameUserId)) return false;
        this.gameUserId = gameUserId;
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(GameUserIdKey, android.content.Context.MODE_PRIVATE).edit();
            editor.putString(GameUserIdKey, gameUserId);
            editor.apply();
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][setGameUserId] error = " + e.getLocalizedMessage());
        }
        return true;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public int clientTimestamp() {
        // Divides milliseconds by 1000 and casts to int, which gives whole seconds; for example,
        // 5,999 ms gives 5.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public String clientPackageName() {
        try {
            return context.getPackageName();
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][getPackageName] Error = " + e.getMessage());
            return "Unavailable packageName";
        }
    }

    /**
     * Looks up versionName for this package and returns null if the lookup throws.
     */
    public String clientVersion() {
        try {
            return context.getPackageManager().getPackageInfo(clientPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][clientVersion] Error = " + e.getMessage());
        }
        return null;
    }

    public String SDKVersion() {
        return SDKVersion.VERSION;
    }

    /**
     * Reads ANDROID_ID from secure settings; if that throws, it returns a fixed placeholder text
     * instead of null.
     */
    public String deviceId() {
        String androidID = null;
        try {
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][deviceId] Error = " + e.getMessage());
            androidID = "Unavailable deviceId";
        }
        return androidID;
    }

    public String deviceName() {
        try {
            // Joins manufacturer and model with one space, for example "Maker M1".
            return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][deviceName] Error = " + e.getMessage());
            return "Unavailable deviceName";
        }
    }

    public static String OSVersion() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    /**
     * Returns the width in pixels from the default display's DisplayMetrics; this getter catches
     * nothing, so any failure reaches the caller.
     */
    public int dimensionX() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public int dimensionY() {
        int dimension = 0;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point realSize = new Point();
            // On API 17 and up it reads the full real display size; older versions fall back to
            // the DisplayMetrics height. Any exception leaves the result at 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                windowManager.getDefaultDisplay().getRealSize(realSize);
                return realSize.y;
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                return displayMetrics.heightPixels;
            }
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][dimensionY] Error = " + e.getMessage());
        }
        return dimension;
    }

    public String advertisingId() {
        return AdvertiseId.getGaid();
    }

    public boolean isOffline() {
        boolean isOnline = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Being online requires an active network that reports itself connected, so having no
            // active network counts as offline.
            isOnline = ni != null && ni.isConnected();
            return !isOnline;
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][isOffline] Error = " + e.getMessage());
        }
        return isOnline;
    }

    public int ramSize() {
        int memory = 0;
        // From API 16, totalMem is available in bytes and is divided by 1048576 to give MiB, so
        // 2,147,483,648 bytes becomes 2048. Older versions parse /proc/meminfo instead, and a
        // failure returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                long totalMemory = memInfo.totalMem;
                return (int) (totalMemory / 1048576F);
            } catch (Exception e) {
                Log.log("[DeviceInfoHelper][ramSize] Error = " + e.getMessage());
            }
        } else {
            return getTotalRAM();
        }
        return memory;
    }

    public int getTotalRAM() {
        RandomAccessFile reader = null;
        String line = null;
        int ramTotal = 0;
        try {
            // Only the first line is read, and the loop keeps the last run of digits in it. So
            // "MemTotal: 2048000 kB" yields 2048000, which is divided by 1024 to give 2000 MiB. If
            // there are no digits, the value stays the empty string, parseDouble throws, and 0 is
            // returned.
            reader = new RandomAccessFile("/proc/meminfo", "r");
            line = reader.readLine();
            Pattern pattern = Pattern.compile("(\\d+)");
            Matcher matcher = pattern.matcher(line);
            String value = "";
            while (matcher.find()) {
                value = matcher.group(1);
            }
            reader.close();
            ramTotal = (int) (Double.parseDouble(value) / 1024);
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][getTotalRAM] Error = " + e.getMessage());
        }
        return ramTotal;
    }

    public String MACAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                // Only the interface named wlan0, in any letter case, is used; if none exists, the
                // loop ends and null is returned.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 interface without a hardware address gives the empty string, not null.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder address = new StringBuilder();
                for (byte b : macBytes) {
                    // Masking with 0xFF keeps negative bytes from sign-extending, and single
                    // digits are padded to two. So bytes 0x0A and 0xFF give "0a:ff" once the
                    // trailing colon is removed.
                    String hexString = Integer.toHexString(b & 0xFF);
                    if (hexString.length() == 0) hexString = "00";
                    else if (hexString.length() == 1) hexString = "0" + hexString;
                    address.append(hexString + ":");
                }

                if (address.length() > 0) {
                    address.deleteCharAt(address.length() - 1);
                }
                return address.toString();
            }
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][getTotalRAM] Error = " + e.getMessage());
        }
        return null;
    }

    public String randomUID() {
        try {
            // Builds a seven-digit string with one digit per Build field: that field's length
            // modulo 10, so a 12-character MODEL contributes 2. The string's hash forms the high
            // 64 bits of the UUID and the serial's hash forms the low bits, so repeated calls on
            // one device return the same text.
            String m_szDevIDShort = "" +
                    Build.BOARD.length() % 10 +
                    Build.BRAND.length() % 10 +
                    Build.CPU_ABI.length() % 10 +
                    Build.DEVICE.length() % 10 +
                    Build.MANUFACTURER.length() % 10 +
                    Build.MODEL.length() % 10 +
                    Build.PRODUCT.length() % 10;

            try {
                // SERIAL is read through reflection; any failure there, including a null value
                // whose toString throws, falls through to the catch below.
                String serial = Build.class.getField("SERIAL").get(null).toString();
                return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
            } catch (Exception e) {
                // Fixed low bits when the serial is unavailable.
                return new UUID(m_szDevIDShort.hashCode(), -905839116).toString();
            }
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][randomUID] Error = " + e.getMessage());
        }
        return null;
    }

    public String language() {
        try {
            // Returns the language code of the default locale, such as "en".
            return Locale.getDefault().getLanguage();
        } catch (Exception e) {
            Log.log("[DeviceInfoHelper][getTotalRAM] Error = " + e.getMessage());
        }
        return null;
    }

    public boolean limitAdTracking() {
        return AdvertiseId.isLimitAdTracking();
    }

    public String bundleId() {
        return clientPackageName();
    }

    /**
     * Returns the static value set by setGPUName, or null if that was never called.
     */
    public String GPUType() {
        return GPUName;
    }

    public static void setGPUName(String GPUName) {
        DeviceInfoHelper.GPUName = GPUName;
    }

    public int platformId() {
        return 1; // is always 1 for Android
    }

    public String referrer() {
        return ReferrerReceiver.getReferrer(context);
    }

    /**
     * These two static getters return the raw Build values, unlike deviceName(), which joins them.
     */
    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }
}
