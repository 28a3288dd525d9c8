package server;

import com.mivetro.AdError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the MiveTro ad server (com.mivetro.constants.Constants.HostUrl), a local JDK
 * HttpServer on 127.0.0.1. It reads the form that com.mivetro.utilities.net.HTTPRequest posts,
 * "Params=json&md5=md5 of the URL-decoded json", answers a wrong md5 with "Invalid MD5.Server MD5:",
 * and keeps every request it accepted in {@link #requests} ({path, name, params}). On any path it
 * answers getInitialization (the three button URLs, or {@link #initError}, with {@link #newURL}
 * when set), getVideo (through AdVideos.answer), clickAd, the queued events (eventPurchase,
 * startWatchingAd, watchedAd, removeMotivatedRewards, which removes those rewards) and
 * getMotivatedRewards (the rewards added and not yet removed). GET /media/name serves
 * AdVideos.file(name).
 */
public class AdServer {

    public final List<JSONObject> requests = new ArrayList<>();
    public final Map<String, JSONObject> rewards = new LinkedHashMap<>();
    /** When set, getInitialization answers {"error": initError}; an empty one comes with the usual answer. */
    public volatile String initError;
    /** When set, getInitialization also answers {"newURL": newURL}. */
    public volatile String newURL;
    /** When set, getInitialization also answers {"removeFiles": removeFiles} (media URLs). */
    public volatile JSONArray removeFiles;
    /** The next failRequests POSTs are answered 500 and not kept. */
    public volatile int failRequests;
    private final HttpServer server;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL to set into Constants.HostUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/HandleRequestV3.php";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addReward(String rewardId, int reward, String title) throws Exception {
        rewards.put(rewardId, new JSONObject().put("rewardId", rewardId).put("reward", reward).put("title", title));
    }

    /** The params of each kept request of that name, in order. */
    public synchronized List<JSONObject> received(String name) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : requests) if (request.optString("name").equals(name)) list.add(request.optJSONObject("params"));
        return list;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            if (path.startsWith("/media/")) {
                byte[] file = AdVideos.file(path.substring("/media/".length()));
                EventsServer.send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
                return;
            }
            String body = EventsServer.read(exchange);
            if (failRequests > 0) {
                failRequests--;
                EventsServer.send(exchange, 500, new byte[0]);
                return;
            }
            int md5At = body.lastIndexOf("&md5=");
            if (!body.startsWith("Params=") || md5At < 0) {
                send(exchange, 400, "{\"error\":\"expected Params=...&md5=...\"}");
                return;
            }
            String params = body.substring("Params=".length(), md5At);
            String md5 = EventsServer.md5(URLDecoder.decode(params, "UTF-8"));
            if (!md5.equals(body.substring(md5At + "&md5=".length()))) {
                send(exchange, 200, "Invalid MD5.Server MD5:" + md5);
                return;
            }
            JSONObject json = new JSONObject(params);
            String name = json.keys().next();
            JSONObject in = json.getJSONObject(name);
            requests.add(new JSONObject().put("path", path).put("name", name).put("params", in));

            JSONObject answer = new JSONObject();
            if (name.equals("getInitialization")) {
                if (newURL != null) answer.put("newURL", newURL);
                if (initError != null) answer.put("error", initError);
                if (initError == null || initError.isEmpty()) {
                    answer.put("closeButtonURL", base + "/media/close.png");
                    answer.put("soundOnButtonURL", base + "/media/sound_on.png");
                    answer.put("soundOffButtonURL", base + "/media/sound_off.png");
                    if (removeFiles != null) answer.put("removeFiles", removeFiles);
                }
            } else if (name.equals("getVideo")) {
                String video = AdVideos.answer(in, base);
                // No video to offer.
                send(exchange, 200, video != null ? video : new JSONObject().put("error", AdError.ErrorNoAds.ordinal()).toString());
                return;
            } else if (name.equals("getMotivatedRewards")) {
                answer.put("rewards", new JSONArray(rewards.values()));
            } else if (name.equals("removeMotivatedRewards")) {
                JSONArray ids = in.getJSONArray("rewardIds");
                for (int i = 0; i < ids.length(); i++) rewards.remove(ids.getString(i));
                answer.put("status", "ok");
            } else if (name.equals("clickAd") || name.equals("eventPurchase") || name.equals("startWatchingAd")
                    || name.equals("watchedAd")) {
                answer.put("status", "ok");
            } else {
                send(exchange, 400, "{\"error\":\"unknown request " + name + "\"}");
                return;
            }
            send(exchange, 200, answer.toString());
        } catch (Exception e) {
            send(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private static void send(HttpExchange exchange, int code, String answer) throws IOException {
        EventsServer.send(exchange, code, answer.getBytes("UTF-8"));
    }
}
