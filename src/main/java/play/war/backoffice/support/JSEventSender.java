/*
 * Accepts events from the bridge, appends each to a queue stored in SharedPreferences and posts
 * the oldest queued event to the url it carries. All queue reads and writes run on one
 * single-thread executor, while a separate scheduled worker only times retries and hands them back
 * to that executor. sendToServer turns an event's data object into the HTTP method, headers and
 * body of one request and reports success only for a 200 reply.
 */
package play.war.backoffice.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import play.war.backoffice.net.requests.TLSSocketFactory;
import com.mivetro.utilities.Log;

/**
 * Queues events in SharedPreferences as a JSON array and sends them in order. The head is removed
 * after a 200 reply, or at once if it lacks its url or data, so an event that keeps failing blocks
 * the events behind it. The queue survives restarts, but nothing here restarts sending on its own.
 */
public class JSEventSender {

    private static JSEventSender instance;

    /**
     * The constructor assigns instance, so only the first call creates an object and later calls
     * return it.
     */
    public static JSEventSender getInstance() {
        return instance==null?new JSEventSender():instance;
    }

    private JSEventSender() {
        instance = this;
    }

    private ExecutorService service = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private static final String ConfigName = "jsEvents";
    private static final String ConfigKey = "events";
    private Context context;
    /**
     * Seconds before the next retry, reset to 1 after a successful send.
     */
    private int delay = 1;

    public void setContext(Context context) {
        this.context = context;
    }

    public void receiveAction(JSONObject json) {
        try {
            // A missing or non-object event throws here, and the request is dropped after the
            // error is printed.
            JSONObject event = json.getJSONObject(BridgeArguments.Event);

            if (event != null)
                sendEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendEvent(final JSONObject json) {
        // The outer task submits the save task and then the send task to the same single thread,
        // so the event is in the stored queue before trySend reads it.
        JSEventSender.this.service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    saveEvent(json);
                    trySend();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void saveEvent(final JSONObject json) {
        JSEventSender.this.service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences preferences = context.getSharedPreferences(ConfigName, Context.MODE_PRIVATE);
                    String value = preferences.getString(ConfigKey, null);

                    // A missing or empty stored string starts a new array; the event goes to the
                    // end, keeping arrival order.
                    JSONArray jsonArray = value==null||value.isEmpty()?new JSONArray():new JSONArray(value);
                    jsonArray.put(json);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(ConfigKey, jsonArray.toString());
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void trySend() {
        this.service.submit(new Runnable() {
            @Override
            public void run() {
                // Without a context nothing can be read, so the attempt is dropped rather than
                // retried.
                if (context == null)
                    return;

                try {
                    SharedPreferences preferences = context.getSharedPreferences(ConfigName, Context.MODE_PRIVATE);
                    String value = preferences.getString(ConfigKey, null);
                    if (value == null)
                        return;

                    // Stored text that is not a JSON array throws and is printed, and no retry is
                    // scheduled.
                    JSONArray jsonArray = new JSONArray(value);
                    if (jsonArray.length() == 0)
                        return;

                    JSONObject jsonToSend = jsonArray.getJSONObject(0);
                    // Only the head is tried; after a success the next event waits for the next
                    // call to trySend.
                    if (sendToServer(jsonToSend)) {
                        delay = 1;
                        JSONArray modifiedArray = remove(jsonArray, 0);

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(ConfigKey, modifiedArray.toString());
                        editor.apply();
                    } else
                        retrySend();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void retrySend() {
        this.worker.schedule(new Runnable() {
            @Override
            public void run() {
                trySend();
            }
        }, delay, TimeUnit.SECONDS);
        // Doubles after scheduling, so waits run 1, 2, 4, 8, 16, 32 seconds and then stay at 40
        // until a success resets delay.
        delay = Math.min(delay * 2, 40);
    }

    private boolean sendToServer(JSONObject json) {
        HttpURLConnection connection = null;
        try {
            // On API levels 16 to 20 installs TLSSocketFactory as the process-wide default for
            // HTTPS connections before this one is opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());

            // An event lacking its url or data can never be sent, so it counts as done and is
            // removed instead of blocking the events behind it.
            String url = json.optString(BridgeArguments.Url, null);
            if (url == null)
                return true;

            URL server = new URL(url);
            connection = (HttpURLConnection)server.openConnection();
            connection.setUseCaches(false);

            JSONObject data = json.optJSONObject(BridgeArguments.Data);
            if (data == null)
                return true;
            // With no method in data the request is a GET and sends no body.
            String method = "GET";

            if (data.has(BridgeArguments.Method))
                method = data.getString(BridgeArguments.Method);

            connection.setRequestMethod(method);

            if (data.has(BridgeArguments.Headers)) {
                JSONObject headers = data.getJSONObject(BridgeArguments.Headers);
                // names() is null for an empty headers object.
                JSONArray headersArray = headers.names();
                for (int i = 0; headersArray != null && i < headersArray.length(); i++) {
                    String key = headersArray.getString(i);
                    connection.setRequestProperty(key, headers.getString(key));
                }
            }

            // Only POST, matched in any letter case, writes a body; other methods ignore body.
            if (method.equalsIgnoreCase("post")) {
                String body = "";
                if (data.has(BridgeArguments.Body))
                    body = data.getString(BridgeArguments.Body);

                // The length header counts bytes, not characters: with Android's UTF-8 default, a
                // two-character body whose second character is é gives 3.
                byte[] byteBody = body.getBytes();
                // Defaults are added only when the event's headers object lacks a key spelled
                // exactly Content-Type or Content-Length.
                if (!data.has(BridgeArguments.Headers)
                        || !data.getJSONObject(BridgeArguments.Headers).has(BridgeArguments.ContentType))
                    connection.setRequestProperty(BridgeArguments.ContentType, "application/json");

                if (!data.has(BridgeArguments.Headers)
                        || !data.getJSONObject(BridgeArguments.Headers).has(BridgeArguments.ContentLength))
                    connection.setRequestProperty(BridgeArguments.ContentLength, Integer.toString(byteBody.length));

                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(byteBody);
                wr.flush();
                wr.close();
            }

            JSONObject response = new JSONObject();
            response.put(BridgeArguments.ResponseCode, connection.getResponseCode());

            // Any other code, including other 2xx codes, counts as failure and leaves the event at
            // the head for a retry.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer responseBuffer = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                responseBuffer.append(inputLine);
            }
            in.close();

            return true;
        } catch (ConnectException e) {
            // A refused or failed connection is logged briefly and retried like any other failure.
            Log.log("Error send event for support");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        return false;
    }

    /**
     * Builds a copy without the element at index which; the stored queue is then replaced with
     * this copy.
     */
    private JSONArray remove(JSONArray array, int which) {
        try {
            JSONArray newArray = new JSONArray();
            for(int i = 0, length = array.length(); i< length; i++)
                if (i != which)
                    newArray.put(array.get(i));

            return newArray;
        } catch (Exception e) {
            return null;
        }
    }
}
