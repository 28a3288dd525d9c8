package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the BackOffice support server (play.war.backoffice.Constants.SUPPORT_URL), a local
 * JDK HttpServer on 127.0.0.1. Under {@link #base()} it serves:
 * GET /support.js/ (the info JSON: url and modified of the main page), GET /files/name (the page
 * files, read from src/main/assets/bo-cache unless a caller puts its own), and the API that the
 * bundled pages call through serverRequest: GET /faq, POST /article {faq_id} (the article HTML),
 * GET /tickets?iuid=, POST /tickets (a new ticket), GET and POST /tickets/id (a ticket and its
 * messages), POST /events. It keeps every request it gets in {@link #requests}.
 */
public class SupportServer {

    public final Map<String, byte[]> pages = new LinkedHashMap<>();
    public final Map<String, String> articles = new LinkedHashMap<>();
    public final List<JSONObject> tickets = new ArrayList<>();
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** The main page's version given by the info JSON. */
    public volatile int modified = 2;
    private final HttpServer server;

    public SupportServer() throws IOException {
        this(0);
    }

    public SupportServer(int port) throws IOException {
        File[] files = new File("src/main/assets/bo-cache").listFiles();
        if (files != null) {
            for (File file : files) pages.put(file.getName(), Files.readAllBytes(file.toPath()));
        }
        articles.put("How do I restore my purchases?", "<p>Open Settings and tap Restore purchases.</p>");
        articles.put("How do I contact support?", "<p>Tap Contact us and send us a ticket.</p>");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The API base to set into Constants.SUPPORT_URL. */
    public String base() {
        return "http://127.0.0.1:" + port() + "/api/v4";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v4", "");
            String query = exchange.getRequestURI().getQuery();
            String body = EventsServer.read(exchange);
            JSONObject headers = new JSONObject();
            for (String name : exchange.getRequestHeaders().keySet()) headers.put(name, exchange.getRequestHeaders().getFirst(name));
            requests.add(new JSONObject().put("method", method).put("path", path).put("headers", headers).put("body", body));
            JSONObject in = body.startsWith("{") ? new JSONObject(body) : new JSONObject();

            if (path.equals("/support.js/")) {
                send(exchange, 200, new JSONObject().put("url", base() + "/files/main.html").put("modified", modified));
            } else if (path.startsWith("/files/")) {
                byte[] page = pages.get(path.substring("/files/".length()));
                send(exchange, page == null ? 404 : 200, page == null ? new byte[0] : page, "text/html");
            } else if (path.equals("/faq")) {
                JSONArray list = new JSONArray();
                int id = 1;
                for (Map.Entry<String, String> article : articles.entrySet()) {
                    list.put(new JSONObject().put("id", String.valueOf(id++)).put("title", article.getKey())
                            .put("hash", article.getValue().hashCode()));
                }
                send(exchange, 200, new JSONObject().put("articles", list));
            } else if (path.equals("/article") && method.equals("POST")) {
                int index = in.optInt("faq_id", 0) - 1;
                if (index < 0 || index >= articles.size()) {
                    send(exchange, 404, new JSONObject().put("error", "no such article"));
                } else {
                    String text = new ArrayList<>(articles.values()).get(index);
                    send(exchange, 200, text.getBytes("UTF-8"), "text/html");
                }
            } else if (path.equals("/tickets") && method.equals("POST")) {
                if (in.optString("message").isEmpty()) {
                    send(exchange, 400, new JSONObject().put("error", "message is empty"));
                    return;
                }
                JSONObject ticket = new JSONObject(in.toString()).put("id", tickets.size() + 1).put("status", "open")
                        .put("messages", new JSONArray().put(new JSONObject().put("from", "player").put("text", in.getString("message"))));
                tickets.add(ticket);
                send(exchange, 200, ticket);
            } else if (path.equals("/tickets")) {
                String iuid = query != null && query.startsWith("iuid=") ? java.net.URLDecoder.decode(query.substring(5), "UTF-8") : "";
                JSONArray list = new JSONArray();
                for (JSONObject ticket : tickets) if (iuid.equals(ticket.optString("iuid"))) list.put(ticket);
                send(exchange, 200, new JSONObject().put("tickets", list));
            } else if (path.startsWith("/tickets/")) {
                int index = Integer.parseInt(path.substring("/tickets/".length())) - 1;
                if (index < 0 || index >= tickets.size()) {
                    send(exchange, 404, new JSONObject().put("error", "no such ticket"));
                    return;
                }
                JSONObject ticket = tickets.get(index);
                if (method.equals("POST")) {
                    ticket.getJSONArray("messages").put(new JSONObject().put("from", "player").put("text", in.getString("message")));
                }
                send(exchange, 200, ticket);
            } else if (path.equals("/events") && method.equals("POST")) {
                events.add(in);
                send(exchange, 200, new JSONObject().put("ok", true));
            } else {
                send(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception e) {
            send(exchange, 400, ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes("UTF-8"), "application/json");
        }
    }

    private static void send(HttpExchange exchange, int code, JSONObject answer) throws IOException {
        send(exchange, code, answer.toString().getBytes("UTF-8"), "application/json");
    }

    private static void send(HttpExchange exchange, int code, byte[] answer, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        EventsServer.send(exchange, code, answer);
    }
}
