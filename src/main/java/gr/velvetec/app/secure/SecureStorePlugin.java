package gr.velvetec.app.secure;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Key-value store for the page: strings kept under a key in an app-private
 * SharedPreferences file of their own.
 */
@CapacitorPlugin(name = "SecureStore")
public class SecureStorePlugin extends Plugin {

    private static final String PREFS = "velvetec_secure";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The call's key, or null after rejecting a call that has none. */
    private String keyOf(PluginCall call) {
        String key = call.getString("key");
        if (key == null) call.reject("key is required");
        return key;
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = keyOf(call);
        if (key == null) return;
        prefs().edit().putString(key, call.getString("value")).apply();
        call.resolve();
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = keyOf(call);
        if (key == null) return;
        String value = prefs().getString(key, null);
        JSObject ret = new JSObject();
        // JSONObject.NULL keeps the key in the answer, so the page reads null rather than nothing.
        ret.put("value", value == null ? JSONObject.NULL : value);
        call.resolve(ret);
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = keyOf(call);
        if (key == null) return;
        prefs().edit().remove(key).apply();
        call.resolve();
    }
}
