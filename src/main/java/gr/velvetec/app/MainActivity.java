package gr.velvetec.app;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.getcapacitor.BridgeActivity;

import gr.velvetec.app.call.CallPlugin;
import gr.velvetec.app.call.IncomingCallActivity;
import gr.velvetec.app.plugins.AudioRoutePlugin;
import gr.velvetec.app.plugins.CallForegroundService;
import gr.velvetec.app.push.PushPlugin;
import gr.velvetec.app.secure.SecureStorePlugin;

/**
 * Host activity for the app shell. Registers the native plugins, handles
 * incoming-call and room intents, and manages the call-screen lock flags.
 */
public class MainActivity extends BridgeActivity {

    private static final String DEEP_LINK_BASE = "https://messenger.example/";
    /**
     * The incoming-call notification is cancelled by this id in three places: here, in
     * CallActionReceiver and in CallPlugin. All three copies must stay equal, or one path will
     * leave the notification showing.
     */
    private static final int INCOMING_NOTIFICATION_ID = 4712;
    /**
     * This runs on the main looper because WebView calls must happen on the UI thread. onDestroy
     * drops every pending callback, so a delayed room navigation never runs against a destroyed
     * activity.
     */
    private final Handler navHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate.
        registerPlugin(AudioRoutePlugin.class);
        registerPlugin(PushPlugin.class);
        registerPlugin(SecureStorePlugin.class);
        registerPlugin(CallPlugin.class);
        // If the activity itself was launched to answer/decline a call, queue
        // the action before the bridge loads.
        handleCallIntent(getIntent());
        // Apply FLAG_SECURE before the window is created so screenshots,
        // screen recording and the recents thumbnail are blocked.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );

        super.onCreate(savedInstanceState);
        // This has to come after super.onCreate, because the posted navigation reaches into
        // getBridge(), which exists only once the bridge has been created.
        handleRoomIntent(getIntent());

        // Hand WebView downloads off to the system (browser) so the actual
        // download runs outside the app.
        try {
            // The outer try covers getBridge()/getWebView() throwing. The inner try swallows the
            // error when no app can handle the URL, so a failed download is silently dropped.
            getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK makes the viewer open in its own task instead of on top of this
                    // activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keep getIntent() in sync with the newest intent.
        setIntent(intent);
        // Call intents are handled before room intents, which is the same order as in onCreate.
        handleCallIntent(intent);
        handleRoomIntent(intent);
    }

    // Deep-link into a room when the intent carries a room code.
    private void handleRoomIntent(Intent intent) {
        if (intent == null) return;
        String room = intent.getStringExtra("room_code");
        if (room == null || room.isEmpty()) return;
        // Removing the extra makes the intent one-shot, so handling the same Intent object again
        // does not navigate a second time.
        intent.removeExtra("room_code");
        // Uri.encode stops a code from adding query parts. For example, "a b&c" becomes
        // "join=a%20b%26c".
        final String url = DEEP_LINK_BASE + "chat.php?join=" + Uri.encode(room);
        // The 500 ms delay is fixed and is not tied to the page finishing its load.
        navHandler.postDelayed(() -> {
            try { getBridge().getWebView().loadUrl(url); } catch (Exception ignored) {}
        }, 500);
    }

    // --- Native incoming-call actions ----------------------------------------
    // When the user acts on the native incoming-call UI the action is queued in
    // CallPlugin; answering also puts the call screen over the lock screen.
    private void handleCallIntent(Intent intent) {
        if (intent == null) return;
        String callAction = intent.getStringExtra("call_action");
        if (callAction == null) return;
        String callId = intent.getStringExtra("call_id");
        // Dismiss the native incoming UI and its notification.
        cancelIncomingNotification();
        // The native surface is torn down before enqueue, which may deliver the action to JS at
        // once.
        IncomingCallActivity.dismissIfShowing();
        // Answering must put the in-call screen over the lock screen; declining
        // must not wake the device or unlock anything.
        if ("answer".equals(callAction) || "incoming".equals(callAction)) {
            // "incoming" gets the same lock-screen treatment as "answer". Every other action,
            // including decline, leaves the window flags untouched.
            enableCallScreenFlags();
        }
        // There is a single pending slot. A later action overwrites an earlier one that JS has not
        // read yet.
        CallPlugin.enqueue(callAction, callId);
        // One-shot: don't re-dispatch if the system re-delivers this same Intent.
        intent.removeExtra("call_action");
        intent.removeExtra("call_id");
    }

    private void cancelIncomingNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(INCOMING_NOTIFICATION_ID);
    }

    // Safety valve: JS calls callUiDone() when the call screen closes, which
    // reaches onCallUiDone() below. If that never happens, the flags are
    // released once the call foreground service is no longer running.
    private boolean callFlagsActive = false;
    private final Handler callFlagsHandler = new Handler(Looper.getMainLooper());
    /**
     * Every 90 s the failsafe checks again. The flags are therefore released within about 90 s of
     * the call service stopping.
     */
    private static final long CALL_FLAGS_FAILSAFE_MS = 90000L;
    private final Runnable callFlagsFailsafe = new Runnable() {
        @Override public void run() {
            // A false flag means onCallUiDone already ran, so a stale post does nothing.
            if (!callFlagsActive) return;
            // Keep the flags while the call service is still running and re-check later.
            if (CallForegroundService.isRunning()) {
                // Reposting the same Runnable keeps at most one check queued. removeCallbacks in
                // the enable and done paths cancels it.
                callFlagsHandler.postDelayed(this, CALL_FLAGS_FAILSAFE_MS);
            } else {
                onCallUiDone();
            }
        }
    };

    private void enableCallScreenFlags() {
        callFlagsActive = true;
        // Removing before posting stops repeated answers from stacking failsafes and restarts the
        // 90 s timer from the latest one.
        callFlagsHandler.removeCallbacks(callFlagsFailsafe);
        callFlagsHandler.postDelayed(callFlagsFailsafe, CALL_FLAGS_FAILSAFE_MS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
        // When no secure lock (PIN/pattern/biometric) is set, ask the system to
        // dismiss the keyguard entirely so the call screen is fully usable.
        // Does nothing if the device is secured. Requires API 27.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The null callback means the outcome of the dismissal is never observed.
        if (km != null && !km.isKeyguardSecure() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            km.requestDismissKeyguard(this, null);
        }
    }

    // Called when the call screen closes: clears the call-screen flags and,
    // if the device is locked, sends the task to the background.
    public void onCallUiDone() {
        // This hops to the UI thread because callers include plugin methods. The window flags and
        // callFlagsActive are then only touched on the main thread, the same thread the failsafe
        // runs on.
        runOnUiThread(() -> {
            // This makes the method idempotent: the JS signal and the failsafe can both arrive,
            // but only the first one acts.
            if (!callFlagsActive) return;
            callFlagsActive = false;
            callFlagsHandler.removeCallbacks(callFlagsFailsafe);
            clearCallScreenFlags();
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) {
                // After a call taken over the lock screen, the app task is sent back so the lock
                // screen is in front again.
                moveTaskToBack(true);
            }
        });
    }

    @Override
    public void onStop() {
        // Never clear the flags here while a call screen is active.
        if (!callFlagsActive) {
            // While a call is active the flags are kept, so the call screen still shows over the
            // lock screen when it returns from stop.
            clearCallScreenFlags();
        }
        // Flush the WebView's cookie jar to disk so the session cookie survives
        // an abrupt app kill.
        try { CookieManager.getInstance().flush(); } catch (Exception ignored) {}
        super.onStop();
    }

    private void clearCallScreenFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
    }

    @Override
    public void onDestroy() {
        // This stops the failsafe from running against a destroyed window.
        callFlagsHandler.removeCallbacks(callFlagsFailsafe);
        navHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
