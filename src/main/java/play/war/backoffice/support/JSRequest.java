/*
 * Performs one blocking HTTP call to a fixed URL and keeps the status code and body text on the
 * object. The call uses the given method and, for POST, a JSON body. Callers construct it, call
 * request() on a thread that may block, and only then read getResponse() and getResponseCode(). A
 * failure at any step sets the code to 503 and leaves the response as it was before the call.
 */
package play.war.backoffice.support;

import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import play.war.backoffice.net.requests.TLSSocketFactory;

/**
 * Class for request to the server
 */
public class JSRequest {

    private String url;
    private String postData;
    private String method;
    private String response;
    private int responseCode;

    public JSRequest(String url, String postData, String method) {
        this.url = url;
        this.postData = postData;
        this.method = method;
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * Make server request
     */
    public void request() {
        // Declared outside the try so the finally block can disconnect it whatever path the
        // request takes.
        HttpURLConnection con = null;
        try {

            // Use the TLS socket factory on API 16-20
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // This sets the process-wide default factory for every HttpsURLConnection, and it
                // is set again on each call on those API levels.
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            }

            URL url = new URL(this.url);

            con = (HttpURLConnection) url.openConnection();

            con.setUseCaches(false);

            con.setRequestMethod(method);

            // Only POST, in any letter case, sends a body; Content-Length is the byte count of
            // postData in the platform default charset.
            if (method.equalsIgnoreCase("post")) {
                byte[] postDataBytes = postData.getBytes();

                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Content-Length", Integer.toString(postDataBytes.length));

                con.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                wr.write(postDataBytes);
                wr.flush();
                wr.close();
            }

            responseCode = con.getResponseCode();

            InputStreamReader ir = null;

            // A non-200 status that has an error body is read from the error stream. Otherwise the
            // input stream is read, which throws for an error status with no error body and ends
            // in the 503 branch.
            if(responseCode != HttpURLConnection.HTTP_OK && con.getErrorStream() != null) {
                ir = new InputStreamReader(con.getErrorStream());
            } else {
                ir = new InputStreamReader(con.getInputStream());
            }

            BufferedReader in = new BufferedReader(ir);
            StringBuffer sb = new StringBuffer();
            String line = null;

            // Lines are joined without separators, so line breaks in the body are dropped.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            response = sb.toString();
            in.close();
        } catch (Exception e) {

            e.printStackTrace();

            responseCode = HttpURLConnection.HTTP_UNAVAILABLE;

        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
