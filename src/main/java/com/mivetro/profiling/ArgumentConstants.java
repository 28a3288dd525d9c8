/*
 * Names the argument keys that EventSender puts into each event's CustomParams. Most keys carry a
 * "bo_" prefix; the last nine, from SESSION_TIME_DURATION on, are plain capitalized words.
 */
package com.mivetro.profiling;

public class ArgumentConstants {
    public static final String APP_ID = "bo_AppId";
    /**
     * Holds the event name, such as "AppOpen" or "Purchase", which EventSender sets.
     */
    public static final String EVENT_NAME = "bo_Name";
    public static final String GAME_USER_ID = "bo_GameUserId";
    public static final String PLATFORM_ID = "bo_PlatformId";
    public static final String RANDOM_UID = "bo_RandomUID";
    public static final String CLIENT_TIMESTAMP = "bo_Timestamp";
    public static final String CLIENT_TIME = "bo_ClientTime";
    public static final String CLIENT_VERSION = "bo_ClientVersion";
    public static final String SDK_VERSION = "bo_SDKVersion";
    public static final String DEVICE_ID = "bo_DeviceId";
    public static final String DEVICE_NAME = "bo_DeviceName";
    public static final String OS_VERSION = "bo_OSVersion";
    public static final String DIMENSION_X = "bo_DimensionX";
    public static final String DIMENSION_Y = "bo_DimensionY";
    public static final String LANGUAGE = "bo_Language";
    /**
     * Both sendAppOpen and sendEvent attach the MAC address under this key.
     */
    public static final String MAC_ADRESS = "bo_MACAdress";
    public static final String RAM_SIZE = "bo_RamSize";
    public static final String GPU_TYPE = "bo_GpuType";
    public static final String REFERRER = "bo_Referrer";
    public static final String BUNDLE_ID = "bo_BundleId";
    /**
     * Filled from OrderId.nextOrder() once for each event that is built.
     */
    public static final String ORDER = "bo_Order";
    public static final String LIMIT_AD_TRACKING = "bo_LimitAdTracking";
    public static final String ADVERTISING_ID = "bo_AdvertisingId";
    public static final String HASH_SUM = "bo_HashSum";
    public static final String SESSION_TIME_DURATION = "Duration";
    public static final String START_SESSION_TIME = "Start";
    /**
     * These four are the keys purchase() writes, on top of the common keys that sendEvent adds.
     */
    public static final String TRANSACTION_ID = "TransactionId";
    public static final String PRODUCT_ID = "ProductId";
    public static final String AMOUNT = "Amount";
    public static final String CURRENCY = "Currency";
    public static final String MethodName = "MethodName";
    public static final String ClassName = "ClassName";
    public static final String Message = "Message";
}
