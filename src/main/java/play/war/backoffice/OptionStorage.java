/*
 * Keeps the tracker id and push token in private SharedPreferences and copies each one into
 * FileDatabase under "tracker_id" or "push_token". A getter reads the preference first, falls back
 * to FileDatabase when the preference is absent, and re-copies a present preference value into
 * FileDatabase. A setter calls the matching getter to compare, writes both stores only when the
 * value changed, and reports whether it did. Every exception is logged and turned into false or
 * null.
 */
package play.war.backoffice;

import android.content.Context;
import android.content.SharedPreferences;

import play.war.backoffice.db.FileDatabase;
import com.mivetro.utilities.Log;

class OptionStorage {
    private static final String BackOfficeOptions = "bo_options_preferences";
    private static final String TrackerIdKey = "bo_options_tracker_id";
    private static final String PushTokenKey = "bo_options_push_token";

    private SharedPreferences sharedPrefs;
    private Context context;

    OptionStorage(Context context) {
        this.context = context;
        sharedPrefs = context.getSharedPreferences(BackOfficeOptions, Context.MODE_PRIVATE);
    }

    boolean setTrackerId(String trackerId) {
        try {
            // The getter may itself write to FileDatabase. Setting "a" over a stored "a", or ""
            // over nothing stored, counts as unchanged, so neither store is touched.
            boolean changed = differ(getTrackerId(), trackerId);

            if (changed) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(TrackerIdKey, trackerId);
                // apply saves in the background but updates the in-memory preferences at once, so
                // an immediate get returns the new value.
                editor.apply();

                FileDatabase.addUpdateDataByNameWithPermissions(context, "tracker_id", trackerId);
            }

            return changed;
        } catch (Exception e) {
            Log.log("[OptionStorage][setTrackerId] error = " + e.getLocalizedMessage());
        }

        return false;
    }

    String getTrackerId() {
        try {
            String trackerId = sharedPrefs.getString(TrackerIdKey, null);

            // A FileDatabase value found here is returned but not written back into preferences,
            // so every read repeats this fallback until a setter stores a value.
            if (trackerId == null)
                trackerId = FileDatabase.getDataByNameWithPermissions(context, "tracker_id");
            else
                FileDatabase.addUpdateDataByNameWithPermissions(context, "tracker_id", trackerId);

            return trackerId;
        } catch (Exception e) {
            Log.log("[OptionStorage][getTrackerId] error = " + e.getLocalizedMessage());
        }

        return null;
    }

    boolean setPushToken(String pushToken) {
        try {
            boolean changed = differ(getPushToken(), pushToken);

            if (changed) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PushTokenKey, pushToken);
                editor.apply();

                FileDatabase.addUpdateDataByNameWithPermissions(context, "push_token", pushToken);
            }

            return changed;
        } catch (Exception e) {
            Log.log("[OptionStorage][setPushToken] error = " + e.getLocalizedMessage());
        }

        return false;
    }

    String getPushToken() {
        try {
            String pushToken = sharedPrefs.getString(PushTokenKey, null);

            if (pushToken == null)
                pushToken = FileDatabase.getDataByNameWithPermissions(context, "push_token");
            else
                FileDatabase.addUpdateDataByNameWithPermissions(context, "push_token", pushToken);

            return pushToken;
        } catch (Exception e) {
            Log.log("[OptionStorage][getPushToken] error = " + e.getLocalizedMessage());
        }

        return null;
    }

    // true when the values differ, null counting as empty
    private boolean differ(String str1, String str2) {
        str1 = str1 == null ? "" : str1;
        str2 = str2 == null ? "" : str2;

        return !str1.equals(str2);
    }
}
