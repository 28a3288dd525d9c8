package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the advertising-id service of Google Play services: one id made per process, and
 * limit-ad-tracking off.
 */
public class AdvertisingIdClient {
    private static final Info info = new Info(UUID.randomUUID().toString(), false);

    /**
     * Never throws; Play services throws on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
