/*
 * Keeps string values in a private SharedPreferences file and answers bridge requests to get, set
 * or remove them. receiveAction queues each request on a single-thread executor, so requests run
 * in arrival order, and dispatches on the method field. The callback variants report through the
 * OnConfiguration listener with the request's callbackHash, while getItem(String) and setItemData
 * serve other Java code without a reply. Without a context each call fails inside its catch and
 * produces nothing.
 */
package play.war.backoffice.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSConfiguration {

    public static final String Name = "bo-configuration";
    private Context context;
    /**
     * Single thread, so a get queued after a set sees the new value.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();
    private OnConfiguration onConfiguration;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOnConfiguration(OnConfiguration onConfiguration) {
        this.onConfiguration = onConfiguration;
    }

    public void receiveAction(final JSONObject json) {
        try {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String method = json.getString(BridgeArguments.Method);
                        String callbackHash = json.getString(BridgeArguments.CallbackHash);

                        // An unknown method, or a missing key, value or callbackHash, ends the
                        // task without any reply to the caller.
                        switch (method) {
                            case BridgeArguments.GetItem: {
                                String key = json.getString(BridgeArguments.Key);
                                getItem(key, callbackHash);
                                break;
                            }
                            case BridgeArguments.SetItem: {
                                String key = json.getString(BridgeArguments.Key);
                                String value = json.getString(BridgeArguments.Value);
                                setItem(key, value, callbackHash);
                                break;
                            }
                            case BridgeArguments.RemoveItem: {
                                String key = json.getString(BridgeArguments.Key);
                                removeItem(key, callbackHash);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setItem(String key, String value, String callbackHash) {
        try {
            setItem(key, value);

            JSONObject responseJson = new JSONObject();
            responseJson.put(BridgeArguments.IsSuccess, true);

            // Replies with isSuccess true once the value is handed to apply, which updates memory
            // at once and writes the file later.
            if (onConfiguration != null)
                onConfiguration.onConfiguration(responseJson, callbackHash);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same write without a listener call, for callers that need no reply.
     */
    public void setItemData(String key, String value) {
        try {
            setItem(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, so writes arriving on the executor thread and through setItemData from other
     * threads run one at a time.
     */
    private synchronized void setItem(String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(Name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void getItem(String key, String callbackHash) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(Name, Context.MODE_PRIVATE);
            String value = preferences.getString(key, null);

            JSONObject responseJson = new JSONObject();
            responseJson.put(BridgeArguments.IsSuccess, true);
            // The stored text comes back parsed when it can be: {"a":1} becomes an object, [1] an
            // array, and hello stays a plain string. For a missing key both parses fail and put
            // with null leaves value out, so the reply holds only isSuccess.
            try {
                responseJson.put(BridgeArguments.Value, new JSONObject(value));
            } catch (Exception e) {
                try {
                    responseJson.put(BridgeArguments.Value, new JSONArray(value));
                } catch (Exception e1) {
                    responseJson.put(BridgeArguments.Value, value);
                }
            }

            if (onConfiguration != null)
                onConfiguration.onConfiguration(responseJson, callbackHash);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw stored text, or null when the key is absent or the lookup fails.
     */
    public String getItem(String key) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(Name, Context.MODE_PRIVATE);
            return preferences.getString(key, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void removeItem(String key, String callbackHash) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(Name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Removing an absent key still replies with isSuccess true.
            editor.remove(key);
            editor.apply();

            JSONObject responseJson = new JSONObject();
            responseJson.put(BridgeArguments.IsSuccess, true);

            if (onConfiguration != null)
                onConfiguration.onConfiguration(responseJson, callbackHash);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnConfiguration {
        void onConfiguration(JSONObject json, String callbackHash);
    }
}
