package play.war.backoffice.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the install referrer in private shared preferences.
 */
public class ReferrerReceiver {
    private static final String ReferrerPrefs = "bo_referrer_preferences";
    private static final String ReferrerKey = "bo_referrer";

    /**
     * Returns true only when the stored value changes; null and "" count as equal.
     */
    public static boolean setReferrer(Context context, String referrer) {
        String old = getReferrer(context);
        if ((old == null ? "" : old).equals(referrer == null ? "" : referrer))
            return false;
        // putString with null removes the key, so getReferrer returns null again. apply updates
        // the in-memory prefs at once and writes the file in the background.
        context.getSharedPreferences(ReferrerPrefs, Context.MODE_PRIVATE).edit().putString(ReferrerKey, referrer).apply();
        return true;
    }

    public static String getReferrer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ReferrerPrefs, Context.MODE_PRIVATE);
        return prefs.getString(ReferrerKey, null);
    }
}
