/*
 * Shared settings for the event SDK: endpoint addresses, retry timing, event parameter keys,
 * saved-state keys and platform ids. Several fields are public and non-final, so any code can
 * reassign them at runtime.
 */
package play.war.backoffice;

public class Constants {

    /**
     * Returned by DeviceInfoHelper.SDKVersion and sent as sdk_version in the device metadata.
     */
    public static String SDK_VERSION = "2.4.4";

    public static final String INTERNAL_TAG = "backOfficeDebug";
    public static final String TAG = "backOffice";

    public static String HOST_NAME = "https://events.example/HandleEvent.php";
    public static String HOST_NAME_POST = "https://events.example/EventWID.php";
    /**
     * Gets a second copy of only the AppOpen and Purchase events; every queued event goes to
     * HOST_NAME_POST.
     */
    public static String NEW_HOST_NAME_POST = "https://events.example/Entry.php";
    public static String SUPPORT_URL = "https://api.support.example/api/v4";
    public static String HOST_NAME_VALIDATE_PURCHASE = "https://purchase-validator.example/validateandroid.php";
    public static final int DELAY_CHECK_SESSION_FOREGROUND = 2;
    public static final int TIME_SWITCH_PAUSE = 30;

    /**
     * Starting backoff for EventController; each failed send doubles it until
     * MAX_DELAY_RESEND_EVENT caps it at 100 seconds.
     */
    public static final int DELAY_RESEND_EVENT = 1000; //ms
    public static final int MAX_DELAY_RESEND_EVENT = 100000; //ms
    // 10 MB
    public static final int MAX_EVENT_FILE_SIZE = 10 * 1024 * 1024;

    public static final String PARAMETER_TYPE_DOUBLE = "Double";
    public static final String PARAMETER_TYPE_INTEGER = "Integer";
    public static final String PARAMETER_TYPE_STRING = "String";
    public static final char PARAMETER_PREFIX = 'p';
    public static final String PARAMETER_TYPE = "type";
    public static final String PARAMETER_NAME = "name";
    public static final String PARAMETER_VALUE = "value";

    public static final String SESSION_ID_SAVED = "sessionId";

    /**
     * DeviceInfoHelper.platformId returns 4 for one AndroidStore value and 1 for all others.
     */
    public static final int PLATFORM_ID_GOOGLE_PLAY = 1;
    public static final int PLATFORM_ID_AMAZON = 4;

    public static String OrientationKey = "orientationKey";
    public static final String SAVED_KEY_START_TIME = "startTime";
    public static final String SAVED_KEY_START_SYSTEM_TIME = "startSystemTime";
    public static final String SAVED_KEY_LAST_RUNNING_TIME = "lastRunningTime";
    public static int CurrentVersion=10400;
    public static String CacheDirectory="bo-files";
}
