/*
 * Static HTTP helpers that report failure through a result code instead of throwing. sendGet
 * fetches a URL and keeps the body only for an OK status. sendRequest posts form-encoded params
 * with an MD5 of their decoded form to the configured server URL, then parses the reply as JSON.
 * Both disconnect the connection on every path.
 */
package com.mivetro.utilities.net;

import android.os.Build;

import com.mivetro.constants.HTTPStatusConstants;
import com.mivetro.profiling.Profiling;
import com.mivetro.utilities.Configuration;
import play.war.backoffice.utilities.Hash;
import com.mivetro.utilities.Log;
import play.war.backoffice.net.ResponceEntity;
import play.war.backoffice.net.requests.TLSSocketFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HTTPRequest {

	private static String InvalidMD5Substring = "Invalid MD5.Server MD5:";
	
	public static GetResponse sendGet(String myUrl) {
		GetResponse result = new GetResponse();
		HttpURLConnection con = null;
		try {

			if (myUrl == null || myUrl.isEmpty()) {
				// A null or empty URL yields the error code without opening any connection.
				result.code = HTTPStatusConstants.Error;
			} else {

				Log.log("[HTTPRequest]  send get = " + myUrl);

				URL url = new URL(myUrl);
				con = (HttpURLConnection) url.openConnection();

				con.setRequestMethod("GET");

				int responseCode = con.getResponseCode();
				result.code = responseCode;

				if (responseCode == HTTPStatusConstants.OK) {
					// readLine strips line breaks, so a multi-line body is joined into one string
					// without them.
					BufferedReader in = new BufferedReader(new InputStreamReader(
							con.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}

					in.close();

					result.data = response.toString();
				}
				else{
					Log.log("Something wrong, Responce code = " + responseCode);
					result.data = null;
				}
			}

		} catch (Exception e) {
			// Malformed URLs and I/O failures both end here with the error code and no data.
			result.data = null;
			result.code = HTTPStatusConstants.Error;
			Log.log("[HTTPRequest][sendGet] error = " + e.getMessage());
		} finally {
			if (con != null)
				con.disconnect();
		}

		return result;
	}
	
	public static ResponceEntity sendRequest(String eventParams) {

		HttpURLConnection connection = null;
		ResponceEntity responseEntity = new ResponceEntity();
		try {

			// The encoded params are sent as-is while the hash covers their decoded text, e.g.
			// a%3Db is hashed as a=b.
			String requestMessage = "Params=" + eventParams +"&md5=" + Hash.hashMD5(URLDecoder.decode(eventParams, "UTF-8"));

			// Applies only to API levels 16 through 20, and it replaces the process-wide default
			// socket factory.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
			}

			// Content-Length is counted from this same byte array, so it matches the bytes written
			// below.
			byte[] postData = requestMessage.getBytes();
			URL url = new URL(Configuration.getInstance().getServerURL());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", Integer.toString(postData.length));

			// The extra headers are added only when the message contains a NUL character.
			if(requestMessage.contains("\0")){
                connection.setRequestProperty("appId", Configuration.getInstance().getAppID());
                connection.setRequestProperty("deviceId", Profiling.getDeviceInfo().deviceId());
                connection.setRequestProperty("sdkVersion", "2");
            }


			// Without setDoOutput, getOutputStream would not allow a request body to be written.
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.write(postData);
			wr.flush();
			wr.close();

			responseEntity.code = connection.getResponseCode();
			if (responseEntity.code == HTTPStatusConstants.OK) {
				Log.log("[HTTPRequest][sendRequest] content: " + requestMessage);
			}

			// For statuses of 400 and up getInputStream throws, so the outer catch replaces the
			// server status with the error code.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			} 
			in.close();

			String responceData = response.toString();
			// The mismatch is only reported, and parsing still goes on.
			if(responceData.contains(InvalidMD5Substring)){
				Profiling.sendEvent("Error", "HTTPRequest", "sendRequest", "Invalid md5 from sdk and on the server.");
			}

			try {
				responseEntity.data = new JSONObject(responceData);
			} catch (Exception e) {
				responseEntity.data = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			responseEntity.code = HTTPStatusConstants.Error;

		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return responseEntity;
	}
	
}
