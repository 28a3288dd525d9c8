/*
 * Declares one callback, receiveJS, which is handed a JSON object.
 */
package play.war.backoffice.support;

import org.json.JSONObject;

public interface JSReceiveListener {
    void receiveJS(JSONObject jsonObject);
}
