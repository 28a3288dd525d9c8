/*
 * Carries out one HTTP call described by JavaScript and hands the result back as JSON to a
 * listener, together with the caller's callbackHash. The data string is a JSON object that may set
 * method, headers and body. request() parses it, opens the connection, sends the body for POST,
 * reads the reply and calls invokeCallback; every failure goes through invokeError as a 503 with
 * no body. invokeCallback stores the body under response when it parses as a JSON object or array,
 * otherwise as a quoted string under responseRaw, and it always adds responseCode. The listener
 * runs on the thread that called request().
 */
package play.war.backoffice.support;

import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import play.war.backoffice.net.requests.TLSSocketFactory;

/**
 * Make server request for js
 */
public class JSServerRequest {

    /**
     * Keys of the result object passed to the listener.
     */
    public static final String Response = "response";
    public static final String ResponseCode = "responseCode";
    public static final String ResponseRaw = "responseRaw";

    /**
     * Method, Headers and Body are keys of the request description; ContentType and ContentLength
     * are header names looked up inside headers.
     */
    public static final String Method = "method";
    public static final String ContentType = "Content-Type";
    public static final String ContentLength = "Content-Length";
    public static final String Headers = "headers";
    public static final String Body = "body";

    private String callbackHash;
    private JSONObject requestData;
    private String url;
    private String data;
    private OnReceiveListener onResponseListener;

    public JSServerRequest(String url, String data, String callbackHash) {
        this.url = url;
        this.callbackHash = callbackHash;
        this.data = data;
    }

    public void setOnResponseListener(OnReceiveListener listener) {
        this.onResponseListener = listener;
    }

    public void request() {

        try {
            // Invalid JSON in data stops the call before any connection is opened and reports a
            // 503 to the listener.
            this.requestData = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
            invokeError();
            return;
        }

        HttpURLConnection con = null;

        try {

            // Use the TLS socket factory on API 16-20
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            }

            URL url = new URL(this.url);

            con = (HttpURLConnection) url.openConnection();

            con.setUseCaches(false);

            // Without a method key the request is a GET.
            String method = "GET";
            if(requestData.has(Method)) {
                method = requestData.getString(Method);
            }

            con.setRequestMethod(method);

            if(requestData.has(Headers)) {
                JSONObject headers = requestData.getJSONObject(Headers);
                // names() is null for an empty headers object.
                JSONArray array = headers.names();
                for (int i = 0; array != null && i < array.length(); i++) {
                    String name = array.getString(i);
                    con.setRequestProperty(name, headers.getString(name));
                }
            }

            // Only POST, in any letter case, writes a body; a missing body key sends zero bytes.
            if (method.equalsIgnoreCase("post")) {

                String content = "";
                if(requestData.has(Body)) {
                    content = requestData.getString(Body);
                }

                byte[] postDataBytes = content.getBytes();

                // A caller's Content-Type or Content-Length, matched by exact key spelling, takes
                // the place of the default. For example, headers {"Content-Type":"text/plain"}
                // keeps text/plain and still gets the computed length.
                if(!requestData.has(Headers) || !requestData.getJSONObject(Headers).has(ContentType)) {
                    con.setRequestProperty("Content-Type", "application/json");
                }

                if(!requestData.has(Headers) || !requestData.getJSONObject(Headers).has(ContentLength)) {
                    con.setRequestProperty("Content-Length", Integer.toString(postDataBytes.length));
                }

                con.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(postDataBytes);
                wr.flush();
                wr.close();
            }

            int responseCode = con.getResponseCode();

            InputStreamReader ir = null;

            // A non-200 status that has an error body is read from the error stream. Otherwise
            // getInputStream is used, which throws for an error status without one and ends in
            // invokeError.
            if(responseCode != HttpURLConnection.HTTP_OK && con.getErrorStream() != null) {
                ir = new InputStreamReader(con.getErrorStream());
            } else {
                ir = new InputStreamReader(con.getInputStream());
            }

            BufferedReader in = new BufferedReader(ir);
            StringBuffer sb = new StringBuffer();
            String line = null;

            // Lines are joined without separators, so line breaks in the reply are dropped.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }

            in.close();

            invokeCallback(sb.toString(), responseCode);

        } catch(ConnectException connectError) {

            // An unreachable server gets the same 503 result as other failures, only without a
            // printed trace.
            invokeError();

        } catch (Exception e) {

            e.printStackTrace();

            invokeError();

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private void invokeError() {
        try {

            // A null response makes invokeCallback add nothing but responseCode.
            invokeCallback(null, HttpURLConnection.HTTP_UNAVAILABLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeCallback(String response, int responseCode) {
        try {

            JSONObject dataObj = new JSONObject();

            // first try to parse as json
            boolean result = putJsonObject(dataObj, response);

            // Fallback order is a JSON object, then a JSON array, then the raw text. For example,
            // "[1,2]" fails as an object, is stored as an array under response, and responseRaw
            // stays absent.
            if(!result) {
                result = putJsonArray(dataObj, response);
            }

            if(!result) {
                putRawResponse(dataObj, response);
            }

            // put http response code
            try {
                dataObj.put(ResponseCode, responseCode);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(onResponseListener != null) {
                onResponseListener.onReceiveResponse(dataObj, callbackHash);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean putJsonObject(JSONObject dataObj, String response) {
        try {

            // if jsonobject is valid data will be valid
            if(response != null && !response.isEmpty()) {
                JSONObject jsonObject = new JSONObject(response);
                dataObj.put(Response, jsonObject);
            }

            // Returns true also for null or empty input, so such a response stops the fallback
            // chain with nothing stored. A parse failure throws before put, leaving dataObj
            // unchanged.
            return true;

        } catch (Exception e) {

            return false;
        }
    }

    private boolean putJsonArray(JSONObject dataObj, String response) {

        try {

            // if jsonarray is valid data will be valid
            if(response != null && !response.isEmpty()) {
                JSONArray jsonArray = new JSONArray(response);
                dataObj.put(Response, jsonArray);
            }

            return true;

        } catch (Exception e) {

            return false;
        }
    }

    private boolean putRawResponse(JSONObject dataObj, String response) {

        try {

            if(response != null && !response.isEmpty()) {
                // quote() wraps the text in quotes and escapes it, so responseRaw holds a JSON
                // string literal rather than the bare body.
                String quoted = JSONObject.quote(response);
                dataObj.put(ResponseRaw, quoted);
            }

            return true;

        } catch (Exception ex) {

            ex.printStackTrace();

            return false;
        }
    }

    /**
     * Implemented by JSRequestsHelper to receive each result keyed by the callbackHash given at
     * construction.
     */
    public interface OnReceiveListener {
        void onReceiveResponse(JSONObject json, String callbackHash);
    }
}
