package play.war.backoffice.utilities;

import android.os.SystemClock;

/**
 * Counts whole seconds since start on the monotonic clock, so changes of the wall clock don't
 * move it.
 */
public class Timer {
    private long startTime = -1;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void destroy() {
        startTime = -1;
    }

    /**
     * Returns 0 before start and after destroy; calling start again restarts the count. Truncates,
     * so 1999 ms gives 1.
     */
    public long getTime() {
        if (startTime < 0) return 0;
        return (SystemClock.elapsedRealtime() - startTime) / 1000;
    }
}
