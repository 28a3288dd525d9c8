/*
 * Receives the page's postMessage string, parses it as JSON and passes it to receiveJS; malformed
 * text is printed and dropped.
 */
package play.war.backoffice.support;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public abstract class WebBridgeInterface implements JSReceiveListener {
    @JavascriptInterface
    public void postMessage(String data) {
        try {
            receiveJS(new JSONObject(data));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
