package gr.velvetec.app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;

/**
 * Push bridge for JS:
 *   - returns the FCM token (cached from onNewToken, else pulled from
 *     FirebaseMessaging) and the sync flags,
 *   - hands out the device key used to decrypt push payloads,
 *   - requests POST_NOTIFICATIONS via the Capacitor permission flow.
 */
@CapacitorPlugin(
    name = "Push",
    permissions = {
        @Permission(
            alias = PushPlugin.NOTIFICATIONS_ALIAS,
            strings = {"android.permission.POST_NOTIFICATIONS"}
        )
    }
)
public class PushPlugin extends Plugin {

    // Must stay a compile-time constant because the annotation above refers to it.
    static final String NOTIFICATIONS_ALIAS = "notifications";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PushMessagingService.PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        SharedPreferences prefs = prefs();
        String cached = prefs.getString(PushMessagingService.KEY_TOKEN, null);
        if (cached != null) {
            JSObject ret = new JSObject();
            ret.put("token", cached);
            // The cached path reports keySynced too, while the fetched-token path below leaves it
            // out.
            ret.put("synced", prefs.getBoolean(PushMessagingService.KEY_TOKEN_SYNCED, false));
            ret.put("keySynced", prefs.getBoolean(PushMessagingService.KEY_DEVICE_KEY_SYNCED, false));
            call.resolve(ret);
            return;
        }

        // No cached token yet: pull the current token directly.
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful() || task.getResult() == null) {
                    // Nothing is cached on failure, so the next call tries FirebaseMessaging
                    // again.
                    call.reject("FCM token unavailable");
                    return;
                }
                String token = task.getResult();
                // A freshly fetched token counts as unsynced, the same as in onNewToken.
                prefs().edit()
                    .putString(PushMessagingService.KEY_TOKEN, token)
                    .putBoolean(PushMessagingService.KEY_TOKEN_SYNCED, false)
                    .apply();

                JSObject ret = new JSObject();
                ret.put("token", token);
                ret.put("synced", false);
                call.resolve(ret);
            });
        } catch (Exception e) {
            call.reject("FCM unavailable: " + e.getMessage());
        }
    }

    /**
     * Marks the token as synced with the server; `keyStored` (default true)
     * tells whether the server also stored the device key.
     */
    @PluginMethod
    public void markSynced(PluginCall call) {
        // A missing keyStored counts as true. The token flag is set regardless.
        Boolean keyRegistered = call.getBoolean("keyStored", true);
        prefs().edit()
            .putBoolean(PushMessagingService.KEY_TOKEN_SYNCED, true)
            .putBoolean(PushMessagingService.KEY_DEVICE_KEY_SYNCED, keyRegistered != null && keyRegistered)
            .apply();
        call.resolve();
    }

    /**
     * Returns the base64 AES-GCM key used to decrypt incoming push payloads
     * for this device. Generated lazily (32 random bytes) on first call and
     * reused afterwards.
     */
    @PluginMethod
    public void getDeviceKey(PluginCall call) {
        SharedPreferences prefs = prefs();
        String existing = prefs.getString(PushMessagingService.KEY_DEVICE_KEY, null);
        // Generated only when none is stored. No code here replaces an existing key, so every call
        // returns the same key.
        if (existing == null) {
            byte[] keyBytes = new byte[32];
            // 32 bytes matches the length check in decryptSealed. Any other size would make every
            // push drop.
            new SecureRandom().nextBytes(keyBytes);
            existing = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
            prefs.edit()
                .putString(PushMessagingService.KEY_DEVICE_KEY, existing)
                .putBoolean(PushMessagingService.KEY_DEVICE_KEY_SYNCED, false)
                .apply();
        }
        JSObject ret = new JSObject();
        ret.put("key", existing);
        call.resolve(ret);
    }

    /** Returns the push capabilities this native build supports. */
    @PluginMethod
    public void getCaps(PluginCall call) {
        JSObject ret = new JSObject();
        JSArray caps = new JSArray();
        caps.put("msg_v1");
        ret.put("caps", caps);
        call.resolve(ret);
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Already granted skips the system prompt.
        if (getPermissionState(NOTIFICATIONS_ALIAS) == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        requestPermissionForAlias(NOTIFICATIONS_ALIAS, call, "notificationsCallback");
    }

    @PermissionCallback
    private void notificationsCallback(PluginCall call) {
        JSObject ret = new JSObject();
        // A denial still resolves, with granted false; this call never rejects.
        ret.put("granted", getPermissionState(NOTIFICATIONS_ALIAS) == PermissionState.GRANTED);
        call.resolve(ret);
    }
}
