/*
 * Counts a JSON object's top-level keys, nested ones excluded.
 */
package play.war.backoffice.utilities;

import org.json.JSONObject;

public class Utilities {

    public static int keysCount(JSONObject jsonObject) {
        return jsonObject.length();
    }
}
