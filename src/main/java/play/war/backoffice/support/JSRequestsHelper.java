/*
 * Runs server requests that come from JavaScript on a fixed pool of ten threads and relays each
 * result, tagged with the caller's callbackHash, to one listener. request() hands the JSON to the
 * pool. The worker builds a JSServerRequest, records it under its hash and runs it. The request
 * reports back through onReceiveResponse, which drops the record and forwards the result, so the
 * listener is called on a pool thread, not the caller's.
 */
package play.war.backoffice.support;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Helper for requests from js
 */
public class JSRequestsHelper implements
        JSServerRequest.OnReceiveListener {

    /**
     * Hashtable is synchronized, so workers can add and remove entries concurrently; a repeated
     * callbackHash replaces the earlier entry.
     */
    private Hashtable<String, JSServerRequest> serverRequests = new Hashtable<String, JSServerRequest>();
    private ExecutorService service = null;
    private JSServerRequest.OnReceiveListener onResponseListener;

    public JSRequestsHelper() {
        service = Executors.newFixedThreadPool(10);
    }

    public void request(final JSONObject json) {
        try {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A missing url, data or callbackHash key throws here and is only printed,
                        // so no response is delivered for that call.
                        String url = json.getString("url");
                        String data = json.getString("data");
                        String callbackHash = json.getString("callbackHash");
                        JSServerRequest request = new JSServerRequest(url, data, callbackHash);
                        serverRequests.put(callbackHash, request);
                        request.setOnResponseListener(JSRequestsHelper.this);
                        request.request();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveResponse(JSONObject json, String callbackHash) {
        try {
            serverRequests.remove(callbackHash);
            if(onResponseListener != null) {
                onResponseListener.onReceiveResponse(json, callbackHash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnResponseListener(JSServerRequest.OnReceiveListener listener) {
        this.onResponseListener = listener;
    }
}
