/*
 * Static probes of device state: the battery percentage from the sticky battery broadcast, the
 * data partition's size and free space from StatFs, and CPU names from /proc/cpuinfo or Build
 * fields. Every call reads fresh values, and none keep state.
 */
package play.war.backoffice.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;

public class SystemUtils {

    /**
     * The battery level in percent, or -1 when it is unknown.
     */
    public static int getBatteryPercentage(Context context) {
        // Passing a null receiver returns the last sticky battery intent without registering
        // anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) return -1;
        // Multiplying before dividing keeps the integer result exact enough. Level 45 on scale 50
        // gives 4500 / 50 = 90, whereas 45 / 50 alone would be 0.
        return level * 100 / scale;
    }

    /** Bytes of the data partition. */
    public static long getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The cast to long comes before the multiply to avoid int overflow. For example, 2,000,000
        // blocks of 4096 bytes is about 8.2e9 bytes.
        return (long) stat.getBlockCount() * stat.getBlockSize();
    }

    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * The "Hardware" or "model name" line of /proc/cpuinfo, else the board name.
     */
    public static String getCPUModel() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The first matching line wins. "Hardware : X" yields "X", taken after the colon
                // and trimmed; without a colon, indexOf gives -1 and the whole line is kept.
                if (line.startsWith("Hardware") || line.startsWith("model name")) {
                    reader.close();
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Build.BOARD;
    }

    public static String getCPUMake() {
        return Build.HARDWARE;
    }
}
