/*
 * Collects named, typed parameters in insertion order and turns them into one '&'-joined line of
 * numbered name, type and value triples. Each typed helper converts its value to a string and goes
 * through put. toString walks the map in insertion order and numbers the entries from 1. For
 * example, putString("a b", "x") and then putInteger("n", 3) give entry 1 the encoded name "a+b"
 * and put entry 2's triple after an '&'.
 */
package play.war.backoffice;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed event parameters. toString gives the saved event line that ConvertSavedEventForSend
 * parses: "p1name=..&p1type=..&p1value=..&p2name=..", names and values URL-encoded.
 */
public class CustomParams {
    // name -> {type, value}; a put on an existing name replaces it in place
    private final Map<String, String[]> params = new LinkedHashMap<>();

    public void putString(String name, String value) {
        put(name, Constants.PARAMETER_TYPE_STRING, value);
    }

    public void putInteger(String name, int value) {
        put(name, Constants.PARAMETER_TYPE_INTEGER, Integer.toString(value));
    }

    // The converter writes Integer values as plain JSON numbers, so a long keeps all its digits.
    public void putLong(String name, long value) {
        put(name, Constants.PARAMETER_TYPE_INTEGER, Long.toString(value));
    }

    public void putDouble(String name, double value) {
        put(name, Constants.PARAMETER_TYPE_DOUBLE, Double.toString(value));
    }

    public void putBoolean(String name, boolean value) {
        // Booleans are stored under the string type, so "true" or "false" reach the line as text,
        // and containsString answers true for them.
        put(name, Constants.PARAMETER_TYPE_STRING, Boolean.toString(value));
    }

    public boolean containsString(String name) {
        String[] param = params.get(name);
        // Index 0 holds the type. put always stores a two-element array, so the lookup is never
        // short.
        return param != null && param[0].equals(Constants.PARAMETER_TYPE_STRING);
    }

    public int size() {
        return params.size();
    }

    private void put(String name, String type, String value) {
        // Only putString can pass null here, because the other helpers convert primitives first. A
        // null value drops the name instead of storing it.
        if (value == null) {
            params.remove(name);
            return;
        }
        params.put(name, new String[]{type, value});
    }

    @Override
    public String toString() {
        StringBuilder line = new StringBuilder();
        int number = 1;
        try {
            for (Map.Entry<String, String[]> entry : params.entrySet()) {
                // The separator goes before every triple except the first, so the line neither
                // starts nor ends with '&'.
                if (number > 1) line.append('&');
                line.append(Constants.PARAMETER_PREFIX).append(number).append(Constants.PARAMETER_NAME).append('=')
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                // The type is written unencoded because it is always one of the constant type
                // names.
                line.append('&').append(Constants.PARAMETER_PREFIX).append(number).append(Constants.PARAMETER_TYPE).append('=')
                        .append(entry.getValue()[0]);
                line.append('&').append(Constants.PARAMETER_PREFIX).append(number).append(Constants.PARAMETER_VALUE).append('=')
                        .append(URLEncoder.encode(entry.getValue()[1], "UTF-8"));
                number++;
            }
        } catch (Exception e) {
            // Any encoding failure drops the whole line and returns null rather than a partial
            // line, so callers must handle null.
            return null;
        }
        return line.toString();
    }
}
