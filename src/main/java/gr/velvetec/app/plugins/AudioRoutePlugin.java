/*
 * Exposes call-audio control to the web layer as plugin methods. startCallAudio marks the call
 * active, may start the foreground service, takes transient audio focus, enters communication
 * mode, applies the "auto" route and then watches device changes; stopCallAudio undoes these steps
 * in reverse. Every route change goes through applyRoute, which picks a communication device on
 * Android 12+ or only toggles the speakerphone on older versions, and currentRoute maps the result
 * back to a route key. The inCall flag, the focus objects and the device callback are shared
 * across calls. Changes are pushed to listeners as routeChanged, audioFocusChange and
 * callServiceState events.
 */
package gr.velvetec.app.plugins;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

import org.json.JSONArray;

/**
 * Central audio-route switcher for the VoIP layer.
 *
 * Single surface ({@code window.Capacitor.Plugins.AudioRoute}) that wraps:
 *   - Audio-focus request for the call,
 *   - {@code AudioManager} mode switching (MODE_IN_COMMUNICATION),
 *   - Route selection via {@code setCommunicationDevice} (Android 12+) or
 *     legacy {@code setSpeakerphoneOn} (pre-12).
 */
@CapacitorPlugin(
    name = "AudioRoute",
    permissions = {
        @Permission(strings = {Manifest.permission.BLUETOOTH_CONNECT}, alias = AudioRoutePlugin.BLUETOOTH_ALIAS),
    }
)
public class AudioRoutePlugin extends Plugin {

    // Links the permission alias in the annotation to getPermissionState and
    // requestPermissionForAlias; it happens to share its value with the BLUETOOTH route key, but
    // the two are used separately.
    static final String BLUETOOTH_ALIAS = "bluetooth";

    // Public route keys exposed over the plugin boundary.
    private static final String AUTO      = "auto";
    private static final String SPEAKER   = "speaker";
    private static final String EARPIECE  = "earpiece";
    private static final String BLUETOOTH = "bluetooth";
    private static final String WIRED     = "wired";
    // Returned when a device type maps to no key, when no communication device is set on Android
    // 12+, or when routing throws.
    private static final String UNKNOWN   = "unknown";

    // firstOfTypes scans in this order, so SCO wins over a BLE headset. A2DP is missing here even
    // though routeNameFor maps it to BLUETOOTH, so an explicit "bluetooth" request never selects
    // an A2DP device.
    private static final int[] BLUETOOTH_TYPES = {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_BLE_SPEAKER,
    };
    // Kept in the same order as the wired part of AUTO_PRIORITY.
    private static final int[] WIRED_TYPES = {
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
    };
    // Built only on API 26+ and cleared by abandonFocus; the listener is created once and reused
    // by later calls.
    private AudioFocusRequest    focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    // Non-null exactly while a registration is held, which is why registerDeviceCallback returns
    // early rather than registering twice.
    private AudioDeviceCallback                     deviceCallback;

    // inCall is true between startCallAudio and stopCallAudio, so device-change
    // reroutes can short-circuit outside an active call.
    private boolean callServiceRunning = false;
    // Volatile because it is read from the delayed service check and the device callbacks, both
    // posted to the main looper.
    private volatile boolean inCall    = false;

    // The AudioDeviceCallback replays the already-connected devices as an
    // "added" event right after registration. That initial replay is ignored;
    // only later changes may reroute.
    private boolean sawInitialDeviceCallback = false;

    // Looked up fresh each time; every caller handles a null result.
    private AudioManager audioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @PluginMethod
    public void startCallAudio(PluginCall call) {
        // A null AudioManager rejects before any state is touched.
        AudioManager am = audioManager();
        if (am == null) { call.reject("AudioManager unavailable"); return; }

        // Set before the service starts so the delayed 2500 ms check sees an active call, and
        // before the callback is registered so later device changes are not dropped.
        inCall = true;
        startCallService();
        requestFocus(am);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Example on Android 12+ with a wired headset and a Bluetooth SCO device both present:
        // AUTO_PRIORITY picks the headset and mode is "wired".
        String mode = applyRoute(am, AUTO);
        // Registered last, so its initial replay arrives after the AUTO route is already applied.
        registerDeviceCallback();
        JSObject ret = new JSObject();
        ret.put("mode", mode);
        ret.put("foregroundService", callServiceRunning);
        call.resolve(ret);
    }

    /**
     * Starts the call foreground service that keeps the process alive while the
     * app is in the background. It is only started when RECORD_AUDIO is held;
     * otherwise, or if starting fails with an exception, the call goes on
     * without background protection.
     */
    private void startCallService() {
        // Skips only when both the local flag and the service's static check agree; if the flag is
        // set but the service has died, it is started again.
        if (callServiceRunning && CallForegroundService.isRunning()) return;
        try {
            // Without RECORD_AUDIO the service is not started at all.
            if (ContextCompat.checkSelfPermission(
                    getContext(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w("AudioRoute",
                    "Call foreground service NOT started: RECORD_AUDIO not granted — call dies if backgrounded");
                callServiceRunning = false;
                return;
            }
            Intent intent = new Intent(getContext(), CallForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
            // Optimistic: set once the start call returns, then corrected by the delayed check
            // below.
            callServiceRunning = true;
            // Verify the service is still running shortly after the start; if it died during
            // the call, report that background protection is off.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Runs 2500 ms later and only reports while still in the call; nothing in this
                // class ever emits running=true.
                if (inCall && !CallForegroundService.isRunning()) {
                    Log.w("AudioRoute",
                        "Call foreground service died right after start — background protection is OFF");
                    callServiceRunning = false;
                    JSObject ev = new JSObject();
                    ev.put("running", false);
                    notifyListeners("callServiceState", ev);
                }
            }, 2500);
        } catch (Exception t) {
            // Any failure to start, including one thrown by startForegroundService, leaves the
            // flag false so startCallAudio reports foregroundService=false.
            callServiceRunning = false;
            // Keep the call alive without background protection.
            Log.w("AudioRoute", "Call foreground service failed to start: " + t);
        }
    }

    /**
     * Listen for headset plug/unplug for the lifetime of an in-progress call.
     * Auto-reroutes to the freshly-attached device so the user doesn't have
     * to re-pick the route after their headphones connect.
     */
    private void registerDeviceCallback() {
        // AudioDeviceCallback needs API 23; below that a call gets no automatic rerouting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (deviceCallback != null) return;
        AudioManager am = audioManager();
        if (am == null) return;
        // Expect the initial replay for this registration (see sawInitialDeviceCallback).
        sawInitialDeviceCallback = false;
        deviceCallback = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
                // Drop the replay of already-connected devices fired at registration.
                if (!sawInitialDeviceCallback) { sawInitialDeviceCallback = true; return; }
                // After the replay has been swallowed, additions outside a call are still ignored.
                if (!inCall) return;
                // Only wired or Bluetooth additions trigger a reroute; for example, a newly added
                // device that maps to UNKNOWN changes nothing.
                boolean wired = false, bt = false;
                for (AudioDeviceInfo d : added) {
                    String route = routeNameFor(d.getType());
                    if (WIRED.equals(route))     wired = true;
                    if (BLUETOOTH.equals(route)) bt    = true;
                }
                // The reroute always uses AUTO, so the new device wins only if it ranks higher:
                // adding a Bluetooth headset while a wired headset is plugged in keeps the route
                // "wired".
                if (wired || bt) rerouteAndNotify();
            }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
                if (!inCall) return;
                // Any removal reroutes, whatever its type, so losing the active device falls back
                // to the next one in AUTO_PRIORITY.
                rerouteAndNotify();
            }
        };
        // Deliver device callbacks on the main looper.
        try { am.registerAudioDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper())); }
        catch (Exception ignored) { deviceCallback = null; }
    }

    private void unregisterDeviceCallback() {
        if (deviceCallback == null) return;
        try {
            AudioManager am = audioManager();
            if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.unregisterAudioDeviceCallback(deviceCallback);
            }
        } catch (Exception ignored) {}
        // Cleared even if unregistering threw, so the next startCallAudio can register again.
        deviceCallback = null;
    }

    // Synchronized with stopCallAudio so a reroute cannot interleave with teardown; inCall is
    // checked again under the lock.
    private synchronized void rerouteAndNotify() {
        AudioManager am = audioManager();
        if (am == null || !inCall) return;
        String mode = applyRoute(am, AUTO);
        JSObject data = new JSObject();
        data.put("mode", mode);
        notifyListeners("routeChanged", data);
    }

    /**
     * On-demand BLUETOOTH_CONNECT request (Android 12+); resolves granted=true
     * right away on older versions or when already granted.
     */
    @PluginMethod
    public void ensureBluetoothPermission(PluginCall call) {
        // Before Android 12 the connect permission is not a runtime permission, so it is reported
        // as granted without a prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        if (getPermissionState(BLUETOOTH_ALIAS) == PermissionState.GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        // The outcome is resolved in bluetoothEnsureCallback.
        requestPermissionForAlias(BLUETOOTH_ALIAS, call, "bluetoothEnsureCallback");
    }

    // Resolves with the final state and never rejects, even when the user denies.
    @PermissionCallback
    private void bluetoothEnsureCallback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", getPermissionState(BLUETOOTH_ALIAS) == PermissionState.GRANTED);
        call.resolve(ret);
    }

    private void stopCallService() {
        try {
            getContext().stopService(new Intent(getContext(), CallForegroundService.class));
        } catch (Exception ignored) {
            // Defensive: keep stopCallAudio idempotent even if the process
            // never actually started the service.
        }
        // Cleared whether or not stopService succeeded.
        callServiceRunning = false;
    }

    @PluginMethod
    public synchronized void stopCallAudio(PluginCall call) {
        AudioManager am = audioManager();
        if (am == null) { call.reject("AudioManager unavailable"); return; }
        // Cleared first so device callbacks and rerouteAndNotify short-circuit during teardown.
        inCall = false;
        unregisterDeviceCallback();
        try {
            // Turned off on every version because the legacy route path may have enabled it.
            am.setSpeakerphoneOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice();
            } else {
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
        } catch (Exception ignored) {
            // Best-effort teardown — failures here shouldn't block releasing focus.
        }
        // Set after the routes are cleared and before focus is released; a later applyRoute would
        // switch back to communication mode.
        am.setMode(AudioManager.MODE_NORMAL);
        abandonFocus(am);
        stopCallService();
        call.resolve();
    }

    @PluginMethod
    public void setMode(PluginCall call) {
        // An absent mode defaults to AUTO; on Android 12+ an unrecognised key also behaves as
        // AUTO, because wantedTypesFor returns null for it.
        String mode = call.getString("mode", AUTO);
        // Needed because wantedTypesFor switches on the string, and a null value would throw
        // there.
        if (mode == null) mode = AUTO;
        // BLUETOOTH requires the runtime permission on Android 12+.
        if (BLUETOOTH.equals(mode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && getPermissionState(BLUETOOTH_ALIAS) != PermissionState.GRANTED) {
            // The call stays pending until bluetoothPermCallback resolves it.
            requestPermissionForAlias(BLUETOOTH_ALIAS, call, "bluetoothPermCallback");
            return;
        }
        applyAndResolve(call, mode);
    }

    // Applies the requested mode whether or not the permission was granted; the returned mode
    // reports what was actually applied.
    @PermissionCallback
    private void bluetoothPermCallback(PluginCall call) {
        String mode = call.getString("mode", AUTO);
        applyAndResolve(call, mode != null ? mode : AUTO);
    }

    // Returning both values lets the caller detect a fallback, for example requested "bluetooth"
    // with no Bluetooth device available gives mode "earpiece".
    private void applyAndResolve(PluginCall call, String requested) {
        AudioManager am = audioManager();
        if (am == null) { call.reject("AudioManager unavailable"); return; }
        String applied = applyRoute(am, requested);
        JSObject ret = new JSObject();
        ret.put("mode", applied);
        ret.put("requested", requested);
        call.resolve(ret);
    }

    @PluginMethod
    public void getMode(PluginCall call) {
        AudioManager am = audioManager();
        if (am == null) { call.reject("AudioManager unavailable"); return; }
        JSObject ret = new JSObject();
        ret.put("mode", currentRoute(am));
        call.resolve(ret);
    }

    @PluginMethod
    public void listDevices(PluginCall call) {
        AudioManager am = audioManager();
        if (am == null) { call.reject("AudioManager unavailable"); return; }
        JSONArray arr = new JSONArray();
        // Android 12+ lists the system's communication devices. On API 23–30 it lists outputs
        // minus UNKNOWN and Bluetooth types; below 23 it returns an empty array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                arr.put(describe(d));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                String route = routeNameFor(d.getType());
                if (UNKNOWN.equals(route) || BLUETOOTH.equals(route)) continue;
                arr.put(describe(d));
            }
        }
        JSObject ret = new JSObject();
        ret.put("devices", arr);
        call.resolve(ret);
    }

    private void requestFocus(AudioManager am) {
        if (focusListener == null) {
            // Forwards the raw integer focus change to listeners and changes no route itself.
            focusListener = focusChange -> {
                JSObject ev = new JSObject();
                ev.put("change", focusChange);
                notifyListeners("audioFocusChange", ev);
            };
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
                // Transient gain with voice-communication attributes matches the short-lived call
                // session.
                focusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
                am.requestAudioFocus(focusRequest);
            } else {
                am.requestAudioFocus(focusListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Exception ignored) {
            // Focus denial is non-fatal.
        }
    }

    // On older APIs the listener is kept so the next call reuses the same instance.
    private void abandonFocus(AudioManager am) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) {
                    am.abandonAudioFocusRequest(focusRequest);
                    focusRequest = null;
                }
            } else if (focusListener != null) {
                am.abandonAudioFocus(focusListener);
            }
        } catch (Exception ignored) {}
    }

    // Any exception in the version-specific path is reported as UNKNOWN rather than rejecting the
    // call.
    private String applyRoute(AudioManager am, String requested) {
        // Ensure communication mode is on before routing.
        if (am.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return applyRouteApi31(am, requested);
            }
            return applyRouteLegacy(am, requested);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    // Tries the explicit target types first, then AUTO_PRIORITY, then gives up.
    private String applyRouteApi31(AudioManager am, String requested) {
        List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
        AudioDeviceInfo target = null;
        int[] wanted = wantedTypesFor(requested);
        if (wanted != null) {
            target = firstOfTypes(devices, wanted);
        }
        // If user asked for AUTO OR the explicit target isn't available right
        // now, pick the best-priority available device (wired first, then BT,
        // then earpiece, then speaker).
        if (target == null) {
            target = firstOfTypes(devices, AUTO_PRIORITY);
        }
        // With no matching device the current communication device is left untouched.
        if (target == null) return UNKNOWN;

        // Drop the previous communication device before requesting a new one.
        AudioDeviceInfo current = am.getCommunicationDevice();
        // Cleared only when switching to a different device; re-selecting the same id skips the
        // clear.
        if (current != null && current.getId() != target.getId()) {
            try { am.clearCommunicationDevice(); } catch (Exception ignored) {}
        }
        boolean ok = am.setCommunicationDevice(target);
        // If the switch is refused, whatever device is still active is reported.
        return ok ? routeNameFor(target.getType()) : currentRoute(am);
    }

    private String applyRouteLegacy(AudioManager am, String requested) {
        // Only "speaker" turns the speakerphone on; every other key, "bluetooth" included, turns
        // it off.
        boolean speaker = SPEAKER.equals(requested);
        am.setSpeakerphoneOn(speaker);
        // Only the speakerphone is switched on legacy; other routes are left
        // to the OS.
        return currentRoute(am);
    }

    // Order decides the AUTO choice, because firstOfTypes loops over types before devices. A2DP
    // and BLE speaker types are absent, so AUTO never picks them.
    private static final int[] AUTO_PRIORITY = {
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
    };

    // Returns null for "auto" and for unknown keys, which sends applyRouteApi31 straight to
    // AUTO_PRIORITY.
    private static int[] wantedTypesFor(String requested) {
        switch (requested) {
            case SPEAKER:   return new int[]{ AudioDeviceInfo.TYPE_BUILTIN_SPEAKER };
            case EARPIECE:  return new int[]{ AudioDeviceInfo.TYPE_BUILTIN_EARPIECE };
            case BLUETOOTH: return BLUETOOTH_TYPES;
            case WIRED:     return WIRED_TYPES;
            default:        return null;
        }
    }

    // The outer loop runs over types, so the device list order matters only among devices of the
    // same type; an empty list returns null.
    private static AudioDeviceInfo firstOfTypes(List<AudioDeviceInfo> devices, int[] types) {
        for (int type : types) {
            for (AudioDeviceInfo d : devices) {
                if (d.getType() == type) return d;
            }
        }
        return null;
    }

    // Before Android 12 the checks run in the order SCO, speakerphone, any wired output, then
    // earpiece. For example, speakerphone on with a headset plugged in reports "speaker"; below
    // API 23 the wired check is skipped.
    private String currentRoute(AudioManager am) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo d = am.getCommunicationDevice();
            return d == null ? UNKNOWN : routeNameFor(d.getType());
        }
        if (am.isBluetoothScoOn()) return BLUETOOTH;
        if (am.isSpeakerphoneOn()) return SPEAKER;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (WIRED.equals(routeNameFor(d.getType()))) return WIRED;
            }
        }
        return EARPIECE;
    }

    // Several device types share one route key, so the mapping cannot be reversed to a single
    // device type.
    private static String routeNameFor(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return EARPIECE;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:  return SPEAKER;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:    return WIRED;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_HEARING_AID:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:      return BLUETOOTH;
            default:                                    return UNKNOWN;
        }
    }

    // Sends the raw numeric type alongside its route key, with an empty name when the product name
    // is null.
    private JSObject describe(AudioDeviceInfo d) {
        JSObject o = new JSObject();
        o.put("type", d.getType());
        o.put("route", routeNameFor(d.getType()));
        o.put("name", d.getProductName() != null ? d.getProductName().toString() : "");
        return o;
    }
}
