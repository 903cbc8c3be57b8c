package gr.velvetec.app.call;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import gr.velvetec.app.MainActivity;
import gr.velvetec.app.push.PushMessagingService;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bridge plugin for native incoming-call handling. The native paths call
 * enqueue() with the user's answer/decline from the incoming-call UI; JS can
 * read it via getPendingAction() or the "callAction" event.
 */
@CapacitorPlugin(name = "Call")
public class CallPlugin extends Plugin {

    /**
     * This must match the incoming-call notification id used in MainActivity and
     * CallActionReceiver.
     */
    private static final int INCOMING_NOTIFICATION_ID = 4712;
    /**
     * These fields are static so an action enqueued before any plugin instance exists survives
     * until load() or getPendingAction().
     */
    private static String pendingAction = null;
    private static String pendingCallId = null;
    private static CallPlugin instance = null;

    /**
     * This locks on the class, the same lock getPendingAction uses for its read-and-clear.
     */
    public static synchronized void enqueue(String action, String callId) {
        pendingAction = action;
        pendingCallId = callId;
        CallPlugin p = instance;
        // flush() does not clear the pair. Only getPendingAction consumes it, so JS may see the
        // same action through both the event and a poll.
        if (p != null) p.flush();
    }

    @Override
    public void load() {
        instance = this;
        // Deliver any action that arrived before the plugin was loaded.
        flush();
    }

    @Override
    protected void handleOnDestroy() {
        // The guard stops an older instance, destroyed after a newer one loaded, from clearing the
        // newer reference.
        if (instance == this) instance = null;
        super.handleOnDestroy();
    }

    private synchronized void flush() {
        if (pendingAction == null) return;
        JSObject ret = new JSObject();
        ret.put("action", pendingAction);
        ret.put("callId", pendingCallId == null ? "" : pendingCallId);
        // true asks Capacitor to keep the event until a listener is attached.
        notifyListeners("callAction", ret, true);
    }

    @PluginMethod
    public void getPendingAction(PluginCall call) {
        JSObject ret = new JSObject();
        // Reading and clearing under one lock means an enqueue between the two steps cannot be
        // lost.
        synchronized (CallPlugin.class) {
            // An empty action means nothing is pending.
            ret.put("action", pendingAction == null ? "" : pendingAction);
            ret.put("callId", pendingCallId == null ? "" : pendingCallId);
            pendingAction = null;
            pendingCallId = null;
        }
        call.resolve(ret);
    }

    /** JS → native: tear down the native incoming-call surface (full-screen
     * activity + the incoming-call notification). */
    @PluginMethod
    public void dismissIncoming(PluginCall call) {
        NotificationManager nm =
            (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(INCOMING_NOTIFICATION_ID);
        IncomingCallActivity.dismissIfShowing();
        call.resolve();
    }

    /** JS → native: the call screen closed; release the call-screen flags. */
    @PluginMethod
    public void callUiDone(PluginCall call) {
        AppCompatActivity act = getActivity();
        // Any other host activity is ignored, and the call still resolves.
        if (act instanceof MainActivity) {
            ((MainActivity) act).onCallUiDone();
        }
        call.resolve();
    }

    /**
     * JS → native: report the lock-screen state, whether full-screen intents
     * may be used, whether the device runs MIUI, and what was recorded about
     * the last ring.
     */
    @PluginMethod
    public void getLockScreenStatus(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        boolean deviceLocked = false;
        boolean deviceSecure = false;
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null) {
            deviceLocked = km.isKeyguardLocked();
            deviceSecure = km.isKeyguardSecure();
        }
        out.put("deviceLocked", deviceLocked);
        out.put("deviceSecure", deviceSecure);

        // API34+ puts full-screen intents behind a separate special-access
        // toggle. Below API34 the permission doesn't exist.
        boolean canUseFullScreenIntent = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing NotificationManager counts as not allowed.
            canUseFullScreenIntent = nm != null && nm.canUseFullScreenIntent();
        }
        out.put("canUseFullScreenIntent", canUseFullScreenIntent);

        out.put("isMiui", isMiui());

        // Timestamps recorded around the last ring and its ringing screen.
        SharedPreferences prefs = ctx.getSharedPreferences(PushMessagingService.PREFS, Context.MODE_PRIVATE);
        long lastRingAt = prefs.getLong(PushMessagingService.KEY_LAST_RING_AT, 0L);
        long lastRingScreenShownAt = prefs.getLong(PushMessagingService.KEY_RING_SCREEN_SHOWN_AT, 0L);
        out.put("lastRingAt", lastRingAt);
        out.put("lastRingWasLocked", prefs.getBoolean(PushMessagingService.KEY_LAST_RING_LOCKED, false));
        // True when the ringing screen was shown for that same ring (allowing
        // for it to be recorded up to 3s before the ring time).
        out.put("ringScreenShownForLastRing", lastRingAt > 0 && lastRingScreenShownAt >= lastRingAt - 3000);
        call.resolve(out);
    }

    // ── Caller-avatar cache, native side ────────────────────────────────────
    // The native incoming-call UI reads the caller's profile picture from an
    // app-private file cache populated by JS.
    private static final int AVATAR_MAX_DIM = 1024;

    public static File avatarCacheFile(Context ctx, long userId) {
        // Non-positive ids have no cache file, and callers must handle the null. For example, user
        // 42 maps to filesDir/call_avatars/42.jpg.
        if (userId <= 0) return null;
        File dir = new File(ctx.getFilesDir(), "call_avatars");
        return new File(dir, userId + ".jpg");
    }

    /** Decode a cached avatar with bounded memory (≤1024px per side — malformed
     * or oversized files are rejected and deleted before pixel decoding).
     * Returns null on cache miss, rejected files, or undecodable data. */
    public static Bitmap decodeAvatarBounded(Context ctx, long userId) {
        File f = avatarCacheFile(ctx, userId);
        if (f == null || !f.exists()) return null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // A bounds-only pass reads the image header without allocating pixels. An undecodable
            // file leaves the sizes non-positive.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), opt);
            if (opt.outWidth <= 0 || opt.outHeight <= 0
                    || opt.outWidth > AVATAR_MAX_DIM || opt.outHeight > AVATAR_MAX_DIM) {
                f.delete(); // self-heal: oversized/corrupt entry, never worth retrying
                return null;
            }
            // The full decode is capped at 1024x1024. At 4 bytes per pixel that is about 4 MiB.
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Throwable t) {
            return null;
        }
    }

    /** JS → native: persist a profile picture as base64 JPEG (≤1024px per
     * side), validated here before it's stored. Never fails the caller — a bad
     * entry is simply dropped. */
    @PluginMethod
    public void cacheAvatar(PluginCall call) {
        try {
            Integer userId = call.getInt("userId");
            String b64 = call.getString("jpegBase64");
            // The length is checked before decoding, so an oversized payload is never allocated.
            // 800,000 base64 characters is about 600,000 bytes.
            if (userId == null || userId <= 0 || b64 == null || b64.length() > 800_000) {
                call.resolve();
                return;
            }
            // Malformed base64 throws here, and the catch below swallows it.
            byte[] data = Base64.decode(b64, Base64.NO_WRAP);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            if (opt.outWidth <= 0 || opt.outHeight <= 0
                    || opt.outWidth > AVATAR_MAX_DIM || opt.outHeight > AVATAR_MAX_DIM) {
                call.resolve();
                return;
            }
            File target = avatarCacheFile(getContext(), userId);
            if (target == null) { call.resolve(); return; }
            File dir = target.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            // Write to a `.tmp` file first, then rename it into place.
            File tmp = new File(dir, userId + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            try { fos.write(data); } finally { fos.close(); }
            // If the rename fails, the temp file is deleted so no partial file is left behind.
            if (!tmp.renameTo(target)) tmp.delete();
        } catch (Throwable ignored) {
            // Any failure (bad base64, out of memory, storage full) must not
            // reject the JS promise — worst case the cache entry is missing.
        }
        call.resolve();
    }

    /** JS → native: delete one user's cached avatar. Best-effort. */
    @PluginMethod
    public void evictAvatar(PluginCall call) {
        try {
            Integer userId = call.getInt("userId");
            if (userId != null && userId > 0) {
                File f = avatarCacheFile(getContext(), userId);
                if (f != null && f.exists()) f.delete();
            }
        } catch (Exception ignored) {
        }
        call.resolve();
    }

    /** JS → native: wipe the whole avatar cache. Best-effort. */
    @PluginMethod
    public void clearAvatarCache(PluginCall call) {
        try {
            File dir = new File(getContext().getFilesDir(), "call_avatars");
            // This is null when the directory does not exist yet.
            File[] files = dir.listFiles();
            if (files != null) {
                // Only top-level entries are removed, and individual delete failures are ignored.
                for (File f : files) f.delete();
            }
        } catch (Exception ignored) {
        }
        call.resolve();
    }

    /**
     * JS → native: open the system "Full-screen notifications" special access
     * screen for this app (API34+). No-op below API34, where the permission
     * doesn't exist.
     */
    @PluginMethod
    public void openFullScreenIntentSettings(PluginCall call) {
        // Below API 34 nothing is opened, but the promise still resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            } catch (Exception e) {
                // Fall back to the app's generic details page so the user isn't stuck.
                openAppDetails();
            }
        }
        call.resolve();
    }

    /**
     * JS → native: open the MIUI-specific app permission editor, where the
     * ROM's own lock-screen / popup permissions are granted. Falls back to the
     * app details page.
     */
    @PluginMethod
    public void openMiuiLockScreenSettings(PluginCall call) {
        try {
            // The explicit component is missing on non-MIUI devices. The resulting exception falls
            // through to the app details page.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            openAppDetails();
        }
        call.resolve();
    }

    /**
     * JS → native: ask the system to dismiss the lock screen (API26+).
     *
     * Resolves {"dismissed": bool} — true when the device was already unlocked
     * or the dismissal succeeded. A PIN/pattern/password prompt still has to be
     * answered by the user.
     */
    @PluginMethod
    public void dismissKeyguard(PluginCall call) {
        Activity act = getActivity();
        KeyguardManager km = act == null ? null : (KeyguardManager) act.getSystemService(Context.KEYGUARD_SERVICE);
        if (act == null || km == null) {
            JSObject resolved = new JSObject();
            resolved.put("dismissed", false);
            call.resolve(resolved);
            return;
        }
        // An unlocked device resolves true without showing any prompt.
        if (!km.isKeyguardLocked()) {
            JSObject resolved = new JSObject();
            resolved.put("dismissed", true);
            call.resolve(resolved);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Exactly one of the three callbacks resolves the call.
            act.runOnUiThread(() -> km.requestDismissKeyguard(act, new KeyguardManager.KeyguardDismissCallback() {
                @Override public void onDismissSucceeded() {
                    JSObject resolved = new JSObject();
                    resolved.put("dismissed", true);
                    call.resolve(resolved);
                }

                @Override public void onDismissCancelled() {
                    JSObject resolved = new JSObject();
                    resolved.put("dismissed", false);
                    call.resolve(resolved);
                }

                @Override public void onDismissError() {
                    JSObject resolved = new JSObject();
                    resolved.put("dismissed", false);
                    call.resolve(resolved);
                }
            }));
        } else {
            JSObject resolved = new JSObject();
            resolved.put("dismissed", false);
            call.resolve(resolved);
        }
    }

    /**
     * This is the last fallback. If it fails, nothing opens and the caller's promise still
     * resolves.
     */
    private void openAppDetails() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private static boolean isMiui() {
        String miui = systemProperty("ro.miui.ui.version.name");
        // A non-empty MIUI version property or a matching manufacturer name is enough to report
        // MIUI.
        return (miui != null && !miui.isEmpty())
            || Build.MANUFACTURER != null
                && (Build.MANUFACTURER.toLowerCase().contains("xiaomi")
                || Build.MANUFACTURER.toLowerCase().contains("redmi")
                || Build.MANUFACTURER.toLowerCase().contains("poco"));
    }

    private static String systemProperty(String name) {
        try {
            // This reflects on a hidden class. Any failure returns null, which counts as having no
            // MIUI property.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Object result = clazz.getMethod("get", String.class).invoke(null, name);
            return result == null ? null : result.toString();
        } catch (Exception ignored) {
            return null;
        }
    }
}
