/*
 * Checks that a CustomParams line survives conversion into a send-ready event, and that the events
 * server accepts the post built from it. The first test uses every put type, overwrites a key and
 * passes a null value, then checks the line's order, the app id and the JSON params taken from the
 * event. The second sends a converted event through HTTPRequest.sendEventPost to a local
 * EventsServer, then checks the response code and the text the server stored.
 */
package play.war.backoffice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import play.war.backoffice.net.HTTPRequest;
import play.war.backoffice.utilities.Configuration;
import play.war.backoffice.utilities.ConvertSavedEventForSend;
import server.EventsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The saved event line: CustomParams writes it, ConvertSavedEventForSend turns it into the post
 * whose md5 the events server checks.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomParamsTest {

    @Test
    public void savedLineRoundTripsEveryTypeThroughTheConverter() throws Exception {
        Configuration.getInstance().initialize(RuntimeEnvironment.getApplication());
        CustomParams params = new CustomParams();
        params.putString("bo_AppId", "app");
        params.putString("bo_Name", "first");
        params.putString("Query", "a=1&b=\"2\" 100%");
        params.putInteger("Level", 7);
        params.putLong("Big", 9000000000L);
        params.putDouble("Price", 0.99);
        params.putBoolean("Sound", true);
        params.putString("Gone", null);
        params.putString("bo_Name", "Tap");

        String line = params.toString();
        // Each param is written as pNname, pNtype and pNvalue, numbered from 1 in insertion order.
        assertTrue(line, line.startsWith("p1name=bo_AppId&p1type=String&p1value=app&p2name=bo_Name&p2type=String&p2value=Tap&p3name="));

        ConvertSavedEventForSend converter = new ConvertSavedEventForSend(line, "user");
        assertFalse(converter.isError());
        String event = converter.getEvent();
        assertEquals("app", ConvertSavedEventForSend.getAppIdFromEvent(event));
        // The params part of the event is URL-encoded, so it is decoded before parsing. Each param
        // becomes its own one-key object, which is why the checks look for {"key":value}
        // fragments.
        JSONObject json = new JSONObject(java.net.URLDecoder.decode(ConvertSavedEventForSend.getParamsFromEvent(event), "UTF-8"));
        String all = json.toString();
        assertTrue(all, all.contains("{\"bo_Name\":\"Tap\"}") && !all.contains("first"));
        // The value holds &, =, quotes, a space and %, so the check shows it survives line and URL
        // encoding unchanged; only JSON escapes the quotes.
        assertTrue(all, all.contains("{\"Query\":\"a=1&b=\\\"2\\\" 100%\"}"));
        assertTrue(all, all.contains("{\"Level\":7}") && all.contains("{\"Big\":9000000000}"));
        // The boolean arrives as the string "true", while int, long and double stay numeric.
        assertTrue(all, all.contains("{\"Price\":0.99}") && all.contains("{\"Sound\":\"true\"}"));
        assertTrue(all, all.contains("{\"bo_GameUserId\":\"user\"}"));
        assertFalse(all, all.contains("Gone"));
    }

    @Test
    public void eventsServerAcceptsTheMd5TheCodeComputes() throws Exception {
        Configuration.getInstance().initialize(RuntimeEnvironment.getApplication());
        EventsServer server = new EventsServer();
        try {
            CustomParams params = new CustomParams();
            params.putString("bo_AppId", "app");
            params.putString("bo_Name", "Signed");
            params.putString("Text", "x & y = z+1 é");
            String event = new ConvertSavedEventForSend(params.toString(), null).getEvent();
            final List<Integer> codes = new ArrayList<>();
            // Each response code is collected. Asserting "[200]" right after this line relies on
            // the callback having run once by the time sendEventPost returns.
            HTTPRequest.sendEventPost(server.url("EventWID.php"), event, (body, code) -> codes.add(code));

            assertEquals("[200]", codes.toString());
            // The server decodes and stores the params, so the &, + and accented characters come
            // back exactly as put.
            assertEquals("x & y = z+1 é", server.events("EventWID.php", "Signed").get(0).getJSONObject("params").getString("Text"));
        } finally {
            // Stopped in finally so the server is released even when an assertion fails.
            server.stop();
        }
    }
}
