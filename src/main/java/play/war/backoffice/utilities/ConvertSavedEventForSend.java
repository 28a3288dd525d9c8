/*
 * Converts one saved event string into an HTTP form body in the constructor; the caller then
 * checks isError and reads getEvent. parse walks numbered p<N>name/type/value triples and sorts
 * String, Integer and Double values into three maps. It pulls out bo_AppId, fills in bo_GameUserId
 * and bo_ClientTime, then packs the maps into a compact JSON object. An MD5 of the URL-decoded
 * JSON is appended along with tokens read from Configuration. A missing marker, a missing app id
 * or an exception inside parse sets the error flag and leaves the event null.
 */
package play.war.backoffice.utilities;

import com.mivetro.utilities.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a saved event string such as "p1name=..&p1type=..&p1value=..&p2name=.." into a request
 * body "AppId=..&Params={json}&md5=..&currentToken=..".
 */
public class ConvertSavedEventForSend
{
    /**
     * Values per type, keyed by the JSON-escaped, URL-encoded parameter name; a repeated name
     * keeps its last value.
     */
    private HashMap<String, String> mapString = new HashMap<>();
    private HashMap<String, String> mapDouble = new HashMap<>();
    private HashMap<String, String> mapLong = new HashMap<>();
    private String event;
    private boolean error;

    public ConvertSavedEventForSend(String save, String gameUserId)
    {
        parse(save, gameUserId);
    }

    public String getEvent()
    {
        return event;
    }

    public boolean isError()
    {
        return error;
    }

    private void parse(String save, String gameUserId)
    {
        try {
            int index = 0;
            int numberParam = 1;

            String appId = null;

            // Each pass handles parameter numberParam; the 10000 cap bounds the loop while the
            // string keeps matching.
            while (index < save.length() && numberParam < 10000) {
                String nameParam = "p" + numberParam + "name=";
                String typeParam = "&p" + numberParam + "type=";
                String valueParam = "&p" + numberParam + "value=";

                // Markers are searched from index, the start of this parameter; a missing one
                // aborts the whole event.
                int startForName = save.indexOf(nameParam, index);

                if (startForName < 0) {
                    Log.log("TEST 1");
                    error = true;
                    return;
                }

                int startForType = save.indexOf(typeParam, index);

                if (startForType < 0) {
                    Log.log("TEST 2");
                    error = true;
                    return;
                }

                int startForValue = save.indexOf(valueParam, index);

                if (startForValue < 0) {
                    Log.log("TEST 3");
                    error = true;
                    return;
                }

                numberParam++;

                // The next parameter's "&p<N+1>name=" marks where this value ends, or the string's
                // end if there is none. For example, in
                // "p1name=a&p1type=String&p1value=x&p2name=..." the value is "x" and index moves
                // to "&p2name=".
                int indexOfNextParam = save.indexOf("&p" + numberParam + "name=");

                if (indexOfNextParam == -1)
                    index = save.length();
                else
                    index = indexOfNextParam;

                String name = save.substring(startForName + nameParam.length(), startForType);
                String type = save.substring(startForType + typeParam.length(), startForValue);
                String value = save.substring(startForValue + valueParam.length(), index);

                // The app id is kept raw for the body prefix and never enters the JSON.
                if (name.equals("bo_AppId")) {
                    appId = value;
                    continue;
                }

                name = convertForJson(name);

                // Only String values are escaped. Integer and Double values go into the JSON
                // unquoted, as given, and other types are dropped.
                if (type.equals("String")) {
                    value = convertForJson(value);
                    mapString.put(name, value);
                } else if (type.equals("Integer")) {
                    mapLong.put(name, value);
                } else if (type.equals("Double")) {
                    mapDouble.put(name, value);
                }
            }

            // The caller's gameUserId is used only when the event has no non-empty bo_GameUserId.
            // The key survives convertForJson unchanged because it holds only letters and an
            // underscore.
            if (mapString.containsKey("bo_GameUserId")) {
                String currentGameUserIdFromParams = mapString.get("bo_GameUserId");

                if (currentGameUserIdFromParams == null || currentGameUserIdFromParams.isEmpty())
                    mapString.put("bo_GameUserId", gameUserId);
            } else
                mapString.put("bo_GameUserId", gameUserId);

            long time_in_seconds = System.currentTimeMillis() / 1000;
            // Client time in whole seconds, narrowed to int before it joins the Integer group.
            int time_in_seconds_int = (int) time_in_seconds;

            mapLong.put("bo_ClientTime", "" + time_in_seconds_int);

            // Checked after the maps are filled, so an event without bo_AppId fails even when
            // every parameter parsed.
            if (appId == null) {
                Log.log("TEST 4");
                error = true;
                return;
            }

            StringBuilder eventPacked = new StringBuilder();
            eventPacked.append("{");

            // Groups are written as "s", "d" and "i" arrays of one-key objects, for example
            // {"s":[{"bo_Name":"AppOpen"}],"i":[{"bo_ClientTime":5}]}; entry order follows HashMap
            // iteration.
            if (mapString.size() > 0) {
                eventPacked.append("\"s\":[");

                for (Map.Entry<String, String> entry : mapString.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    if (key == null || value == null)
                        continue;

                    eventPacked.append("{\"");
                    eventPacked.append(key);
                    eventPacked.append("\":");
                    eventPacked.append("\"");
                    eventPacked.append(value);
                    eventPacked.append("\"");
                    eventPacked.append("},");
                }

                // Delete not needed comma
                eventPacked.deleteCharAt(eventPacked.length() - 1);
                eventPacked.append("],");
            }

            if (mapDouble.size() > 0) {
                eventPacked.append("\"d\":[");

                for (Map.Entry<String, String> entry : mapDouble.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    if (key == null || value == null)
                        continue;

                    eventPacked.append("{\"");
                    eventPacked.append(key);
                    eventPacked.append("\":");
                    eventPacked.append(value);
                    eventPacked.append("},");
                }

                // Delete not needed comma
                eventPacked.deleteCharAt(eventPacked.length() - 1);
                eventPacked.append("],");
            }

            // The Integer group always holds bo_ClientTime, so it always ends the object with a
            // trailing comma for the final delete to remove.
            if (mapLong.size() > 0) {
                eventPacked.append("\"i\":[");

                for (Map.Entry<String, String> entry : mapLong.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    if (key == null || value == null)
                        continue;

                    eventPacked.append("{\"");
                    eventPacked.append(key);
                    eventPacked.append("\":");
                    eventPacked.append(value);
                    eventPacked.append("},");
                }

                // Delete not needed comma
                eventPacked.deleteCharAt(eventPacked.length() - 1);
                eventPacked.append("],");
            }

            // Delete not needed comma
            eventPacked.deleteCharAt(eventPacked.length() - 1);

            eventPacked.append("}");

            String params = eventPacked.toString();

            // The hash is taken over the decoded JSON, while the body keeps the URL-encoded text.
            params = URLDecoder.decode(params, "UTF-8");

            String md5 = getMD5(params);

            // Inserting "Params=" and then "AppId=" at the front gives
            // "AppId=<id>&Params=<json>&md5=<hash>".
            eventPacked.insert(0, "Params=");
            eventPacked.append("&");
            eventPacked.insert(0, "AppId=" + appId + "&");

            eventPacked.append("md5=");
            eventPacked.append(md5);

            // The currentToken field carries the value stored by setPreviousCurrentToken.
            String currentToken = Configuration.getInstance().getPreviousCurrentToken();
            eventPacked.append("&currentToken=");
            eventPacked.append(currentToken);

            String previousToken = Configuration.getInstance().getPreviousToken();

            // Matched against the built text, where a String parameter bo_Name with value AppOpen
            // appears literally because letters pass URL encoding unchanged.
            if(eventPacked.toString().contains("\"bo_Name\":\"AppOpen\"") && !previousToken.isEmpty())
            {
                eventPacked.append("&previousToken=");
                eventPacked.append(previousToken);
            }

            event = eventPacked.toString();
        }
        catch (Exception e)
        {
            Log.log("TEST 5");
            error = true;
            Log.log("[ConvertSavedEventForSend][parse] Can't parse saved string. Error = " + e.getMessage());
        }
    }

    private String convertForJson(String string)
    {
        try
        {
            // Decodes any percent-encoding so the escapes below apply to the real characters; the
            // result is re-encoded at the end.
            string = URLDecoder.decode(string);

            // Backslashes are doubled before quotes are escaped, so the backslash added for each
            // quote is not doubled again.
            string = string.replace("\\", "\\\\");
            string = string.replace("\"", "\\\"");
            // Tab, newline, backspace, form feed and carriage return become spaces rather than
            // JSON escapes.
            string = string.replace("\t", " ");
            string = string.replace("\n", " ");
            string = string.replace("\b", " ");
            string = string.replace("\f", " ");
            string = string.replace("\r", " ");

            return URLEncoder.encode(string, "UTF-8");
        }
        catch(Exception e)
        {
            error = true;
            e.printStackTrace();
        }

        // Reached only on failure, with error already set.
        return "UnsupportedEncoding";
    }

    public static String getMD5(String text)
    {
        String result = "";
        try {
            //Create MessageDigest instance for MD5
            MessageDigest md = MessageDigest.getInstance("MD5");

            //Add text bytes to digest
            md.update(text.getBytes());

            //Get the hash's bytes
            byte[] bytes = md.digest();

            //Convert it to hexadecimal format
            StringBuffer sb = new StringBuffer();
            for(int i=0; i< bytes.length ;i++)
            {
                // Adding 0x100 forces three hex digits and substring drops the leading 1, which
                // keeps the zero pad: byte 0x0a gives 266, then "10a", then "0a".
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1, 3));
            }

            //Get complete hash in hex format
            result = sb.toString();
        }
        catch (Exception e) {
            // Any failure yields this fixed text instead of a hash.
            result = "NoSuchAlgorithm";
        }

        return result;
    }

    public static String getAppIdFromEvent(String event)
    {
        int indexOf = event.indexOf("AppId=");

        // Takes the text between "AppId=" (6 characters) and "&Params=", matching the order that
        // parse writes.
        return event.substring(indexOf + 6, event.indexOf("&Params="));
    }

    public static String getParamsFromEvent(String event)
    {
        int index = event.indexOf("Params=");

        // Skips the 7 characters of "Params=" and stops at "&md5=", returning the still
        // URL-encoded JSON.
        return event.substring(index + 7, event.indexOf("&md5="));
    }
}
