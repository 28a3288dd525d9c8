package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the BackOffice events server, on 127.0.0.1. EventWID.php takes the form post
 * (AppId, Params, md5, currentToken, previousToken), Entry.php the mirror (the same values in the
 * query, the Params as the body). Each checks the md5 of the Params, refuses a post that does not
 * match with 400, and keeps every accepted event for callers to read.
 */
public class EventsServer {
    private final HttpServer server;
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    /** The next this many posts are refused with 503, as by a server that is down. */
    public volatile int refuse;

    public EventsServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/EventWID.php", exchange -> receive(exchange, "EventWID.php", form(read(exchange))));
        server.createContext("/Entry.php", exchange -> {
            Map<String, String> values = form(exchange.getRequestURI().getRawQuery());
            values.put("Params", read(exchange));
            receive(exchange, "Entry.php", values);
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The events accepted at this path ("EventWID.php" or "Entry.php") with this bo_Name, each as
     * {AppId, currentToken, previousToken, params: {name: value}}.
     */
    public List<JSONObject> events(String path, String name) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        synchronized (events) {
            for (JSONObject event : events)
                if (event.optString("path").equals(path) && event.optJSONObject("params").optString("bo_Name").equals(name))
                    found.add(event);
        }
        return found;
    }

    private void receive(HttpExchange exchange, String path, Map<String, String> values) throws java.io.IOException {
        int code = 200;
        try {
            // EventWID.php's md5 is over the decoded Params, Entry.php's over the body as sent.
            String params = values.get("Params");
            String md5 = md5(path.equals("Entry.php") ? params : URLDecoder.decode(params, "UTF-8"));
            if (!md5.equals(values.get("md5"))) {
                code = 400;
            } else if (refuse > 0) {
                refuse--;
                code = 503;
            } else {
                JSONObject packed = new JSONObject(URLDecoder.decode(params, "UTF-8"));
                JSONObject flat = new JSONObject();
                for (String type : new String[]{"s", "d", "i"}) {
                    JSONArray list = packed.optJSONArray(type);
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject one = list.getJSONObject(i);
                        String key = one.keys().next();
                        flat.put(key, one.get(key));
                    }
                }
                JSONObject event = new JSONObject();
                event.put("path", path);
                event.put("AppId", values.get("AppId"));
                event.put("currentToken", values.get("currentToken"));
                event.put("previousToken", values.get("previousToken"));
                event.put("params", flat);
                synchronized (events) {
                    events.add(event);
                }
            }
        } catch (Exception e) {
            code = 400;
        }
        send(exchange, code, (code == 200 ? "{\"Status\":\"Accepted\"}" : "{\"Status\":\"Rejected\"}").getBytes("UTF-8"));
    }

    /** Answers with these bytes (none: no body) and closes the exchange. */
    static void send(HttpExchange exchange, int code, byte[] answer) throws java.io.IOException {
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    static String read(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    /** Splits "a=1&b=2" into its values, as sent. */
    static Map<String, String> form(String text) throws java.io.IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return values;
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
