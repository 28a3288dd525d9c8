package server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the purchase validator (validateandroid.php), on 127.0.0.1. A billing stand-in: it
 * answers {"OrderId":..,"Status":"NotValid"} unless a test's own call of setValid(true) says
 * otherwise, and then only for a request whose purchase data carries its OrderId and a signature.
 * It keeps every request it received.
 */
public class PurchaseValidator {
    private final HttpServer server;
    private volatile boolean valid;
    public final List<JSONObject> requests = new ArrayList<JSONObject>();

    public PurchaseValidator() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/validateandroid.php", exchange -> {
            int code = 200;
            String answer;
            try {
                JSONObject request = new JSONObject(EventsServer.read(exchange));
                synchronized (requests) {
                    requests.add(request);
                }
                String orderId = request.getString("OrderId");
                boolean matches = orderId.equals(new JSONObject(request.getString("PurchaseData")).optString("orderId"))
                        && !request.optString("Signature").isEmpty();
                answer = new JSONObject().put("OrderId", orderId).put("Status", valid && matches ? "Valid" : "NotValid").toString();
            } catch (Exception e) {
                code = 400;
                answer = "{\"Status\":\"NotValid\"}";
            }
            EventsServer.send(exchange, code, answer.getBytes("UTF-8"));
        });
        server.start();
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/validateandroid.php";
    }

    public void stop() {
        server.stop(0);
    }
}
