/*
 * Sends HTTP POST requests in three styles that share one pattern: open a connection, write the
 * body, read the reply line by line, then disconnect in finally. sendEventPost posts form-encoded
 * content and reports a body and status to a ResponseListener. sendRequest posts JSON and returns
 * a ResponceEntity holding the status and the parsed JSON object. sendNewEventPost builds a query
 * string from a saved event and Configuration tokens, posts the event parameters as UTF-8 and only
 * logs the outcome. validateResponse checks a reply for the accepted-status marker and only writes
 * warnings; it never changes what the callers return.
 */
package play.war.backoffice.net;

import android.os.Build;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import play.war.backoffice.net.requests.TLSSocketFactory;
import play.war.backoffice.utilities.Configuration;
import play.war.backoffice.utilities.ConvertSavedEventForSend;
import com.mivetro.utilities.Log;

/**
 * Class for send HTTP post requests.
 */
public class HTTPRequest
{
    /** header USER_AGENT. */
    private static final String USER_AGENT = "Mozilla/5.0";
    /** header CONTENT_VALUE. */
    private static final String CONTENT_VALUE = "application/x-www-form-urlencoded";
    /** answer for successful receive event on the server. */
    private static final String VALID_RESPONSE = "{\"Status\":\"Accepted\"}";

    /**
     * Send requests.
     *
     * @param urlString - String.
     * @param content - String
     * @param listener - {@link ResponseListener}
     */
    public static void sendEventPost(String urlString, String content, ResponseListener listener)
    {
        // Declared outside the try so the finally block can disconnect whatever was opened, even
        // when a later step throws.
        HttpURLConnection connection = null;

        try
        {
            // Empty input is reported as -1 before any connection is opened.
            if (content == null || content.isEmpty())
            {
                listener.response(null, -1);
                return;
            }

            if (Log.enableLogs)
            {
                Log.log("[HTTPRequest]  send post url = " + urlString + " Content = " + content);
            }

            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");

            // add request header
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Content-Type", CONTENT_VALUE);

            // Content-Length must count bytes, not characters; with the platform charset a
            // character such as "é" can take two bytes, so the header is taken from this array.
            byte[] postData = content.getBytes();

            connection.setRequestProperty("Content-Length", "" + postData.length);
            // Must be set before getOutputStream, which is what makes the connection send a
            // request body.
            connection.setDoOutput(true);
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            outputStream.write(postData);
            outputStream.flush();
            outputStream.close();

            // Blocks until the server answers; this is the first point where the reply status is
            // known.
            int responseCode = connection.getResponseCode();

            // Only 200 counts as success, so a reply such as 201 or 204 reaches the listener as a
            // failure with a null body.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                Log.log("Something wrong, Responce code = " + responseCode);
                listener.response(null, responseCode);
                return;
            }

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine strips line breaks, so a multi-line body arrives as one joined string.
            while ((inputLine = in.readLine()) != null)
            {
                response.append(inputLine);
            }

            in.close();

            // Only logs a warning on mismatch; the listener still receives the body and 200 either
            // way.
            validateResponse(response.toString());

            if (listener != null)
            {
                listener.response(response.toString(), responseCode);
            }
        } catch (Exception e)
        {
            // -2 marks a thrown exception, such as a malformed URL or an I/O error, which keeps it
            // apart from -1 for empty content and from real HTTP codes.
            listener.response(null, -2);
            Log.log("[HTTPRequest][sendGet] error = " + e.getMessage());
        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns a ResponceEntity whose code is the HTTP status when a JSON object body was read, and
     * 0 when anything threw or the body did not parse.
     */
    public static ResponceEntity sendRequest(String urlString, String content)
    {
        ResponceEntity responceEntity = new ResponceEntity();
        HttpURLConnection connection = null;

        try
        {
            // Only for API levels 16 to 20, this installs TLSSocketFactory as the process-wide
            // default, so it affects every later HttpsURLConnection as well as this one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
            }

            // A null content throws here, and the outer catch turns that into code 0.
            byte[] postData = content.getBytes();
            URL destinationUrl = new URL(urlString);
            connection = (HttpURLConnection) destinationUrl.openConnection();

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(postData);
            outputStream.flush();
            outputStream.close();

            responceEntity.code = connection.getResponseCode();

            if(responceEntity.code == HttpsURLConnection.HTTP_OK)
            {
                Log.log("[HTTPRequest][sendRequest] content: " + content);
            }

            // For a status of 400 or above getInputStream throws, so the outer catch replaces the
            // stored status with 0.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null)
            {
                response.append(inputLine);
            }

            in.close();

            // A body that is not a JSON object, for example an empty reply or an array, gives data
            // null and code 0 even after a 200.
            try
            {
                responceEntity.data = new JSONObject(response.toString());
            } catch (Exception e)
            {
                responceEntity.data = null;
                responceEntity.code = 0;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            responceEntity.code = 0;
        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return responceEntity;
    }

    /**
     * Check: saved event from server or not.
     *
     * @param response - String
     */
    private static void validateResponse(String response)
    {
        // A null or empty reply gets its own warning and skips the marker check.
        if (response == null || response.isEmpty())
        {
            Log.warning("[HTTPRequest][validateResponse] Warning! Response is null or empty.");
            return;
        }

        // Spaces are removed first, so {"Status" : "Accepted"} passes. The marker includes the
        // closing brace, so {"Status":"Accepted","Id":5} still logs a warning.
        if (!response.replace(" ", "").contains(VALID_RESPONSE))
        {
            Log.warning("[HTTPRequest][validateResponse] Warning! Fail save event on the server, response = " + response);
        }
    }


    public static void sendNewEventPost(String baseUrl, String event, ResponseListener listener)
    {
        // A null or empty event returns without contacting the server or the listener.
        if(event == null)
        {
            return;
        }

        HttpURLConnection connection = null;
        try
        {
            if (event.isEmpty()) {
                return;
            }

            try
            {
                String appId = ConvertSavedEventForSend.getAppIdFromEvent(event);
                String params = ConvertSavedEventForSend.getParamsFromEvent(event);
                String md5 = ConvertSavedEventForSend.getMD5(params);
                String currentToken = Configuration.getInstance().getPreviousCurrentToken();
                String previousToken = Configuration.getInstance().getPreviousToken();


                // The hash of the params and the token travel in the query string, while the
                // params themselves form the body.
                String urlString = baseUrl + "?AppId="+ appId + "&md5=" + md5 + "&currentToken=" + currentToken;

                // The AppOpen match is an exact substring with no spaces, so "bo_Name": "AppOpen"
                // would not add previousToken.
                if(event.contains("\"bo_Name\":\"AppOpen\"") && !previousToken.isEmpty())
                {
                    urlString = urlString + "&previousToken=" + previousToken;
                }

                URL url = new URL(urlString);

                if (Log.enableLogs)
                {
                    Log.log("[HTTPRequest]  send new post url = " + url + " Content = " + params);
                }

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                // Sent as UTF-8, so non-ASCII characters in params arrive intact.
                writer.write(params.getBytes("UTF-8"));
                writer.flush();

                writer.close();

                // On a non-200 reply only a log line is written, and the reply body is not read.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.log("Something wrong, Response code = " + responseCode);
                    return;
                }

                Log.log("New post Response Code = " + responseCode);
                Log.log("New post Response Message = " + connection.getResponseMessage());

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                in.close();

                Log.log("New post Response = " + response.toString());

                validateResponse(response.toString());
            } catch (Exception e)
            {
                Log.log("[HTTPRequest][sendNewPost] ResponseCode.ERROR = -2");
                Log.log("[HTTPRequest][sendNewPost] error = " + e.getMessage());
            }
        }
        finally {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
