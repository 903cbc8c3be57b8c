package gr.velvetec.app.call;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import gr.velvetec.app.MainActivity;
import gr.velvetec.app.R;
import gr.velvetec.app.push.PushMessagingService;

import java.lang.ref.WeakReference;

/**
 * Full-screen incoming-call ring screen.
 *
 * Buttons reuse the existing call plumbing:
 *   - Answer → launches MainActivity with a call_action=answer extra (and the call_id, if known).
 *   - Decline → sends the CALL_DECLINE broadcast to CallActionReceiver.
 *
 * At most one instance is tracked through {@link #current}.
 */
public class IncomingCallActivity extends Activity {

    /**
     * NotificationManager.cancel only removes a notification posted under this same id with no
     * tag, so this value must match the id of the ringing notification.
     */
    private static final int INCOMING_NOTIFICATION_ID = 4712;
    // Backstop: the ring screen finishes itself if nothing else closes it within this window.
    private static final long AUTO_FINISH_MS = 65000L;

    /**
     * Held weakly so a static reference never keeps a destroyed screen alive. Volatile because the
     * static helpers may read it from any thread.
     */
    private volatile static WeakReference<IncomingCallActivity> current = new WeakReference<>(null);

    private String callId;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutRunnable = this::finishRingScreen;

    /**
     * Refreshes the call id and caller identity of the ring screen, if one is showing, and
     * re-arms its timeout. No-op when no IncomingCallActivity is alive.
     */
    public static void updateIfShowing(String newCallId, String callerName, long callerId) {
        IncomingCallActivity a = current.get();
        if (a == null) return;
        // The UI is only touched on the main thread. By the time this runs, the screen may already
        // be finishing, so it checks again.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (a.isFinishing()) return;
            a.markRingScreenShown();
            a.callId = newCallId;
            // A throwaway Intent lets showCallerIdentity be reused. A callerId of 0 or less is
            // left out, so the avatar lookup receives 0.
            Intent tmp = new Intent();
            if (callerName != null) tmp.putExtra("caller_name", callerName);
            if (callerId > 0) tmp.putExtra("caller_id", callerId);
            a.showCallerIdentity(tmp);
            a.timeoutHandler.removeCallbacks(a.timeoutRunnable);
            a.timeoutHandler.postDelayed(a.timeoutRunnable, AUTO_FINISH_MS);
        });
    }

    /** Self-dismiss the ring screen. No-op when not showing. */
    public static void dismissIfShowing() {
        IncomingCallActivity a = current.get();
        if (a == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!a.isFinishing()) a.finishRingScreen();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publish this instance first so updateIfShowing and dismissIfShowing can reach it as soon
        // as it exists.
        current = new WeakReference<>(this);

        // Show over the keyguard + wake the screen (setShowWhenLocked/setTurnScreenOn on API 27+,
        // window flags before that).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_incoming_call);
        markRingScreenShown();

        callId = getIntent().getStringExtra("call_id");
        showCallerIdentity(getIntent());

        findViewById(R.id.btn_answer).setOnClickListener(v -> answer());
        findViewById(R.id.btn_decline).setOnClickListener(v -> decline());

        // Backstop safety net only.
        timeoutHandler.postDelayed(timeoutRunnable, AUTO_FINISH_MS);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new invite delivered to the showing screen: refresh the caller identity, not just the timeout.
        setIntent(intent);
        markRingScreenShown();
        // This is replaced even when the new invite has no call_id. Answer and decline then send
        // no call_id.
        callId = intent.getStringExtra("call_id");
        showCallerIdentity(intent);
        // Each new invite re-arms the safety window.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, AUTO_FINISH_MS);
    }

    /**
     * Applies the caller name + avatar extras carried by the intent, falling back to the generic
     * app title + icon when no caller name is present.
     */
    private void showCallerIdentity(Intent intent) {
        TextView title = findViewById(R.id.incoming_title);
        ImageView icon = findViewById(R.id.incoming_app_icon);
        // Generic identity until a caller name is provided.
        if (title != null) title.setText(R.string.app_name);
        if (icon != null) icon.setImageResource(R.mipmap.ic_launcher);

        String callerName = intent.getStringExtra("caller_name");
        long callerId = intent.getLongExtra("caller_id", 0L);
        if (callerName == null || callerName.isEmpty()) return; // no caller identity → stay generic
        if (title != null) title.setText(callerName);
        // Catching Throwable also swallows Errors raised while decoding, such as running out of
        // memory.
        try {
            Bitmap avatar = CallPlugin.decodeAvatarBounded(this, callerId);
            if (avatar != null && icon != null) {
                RoundedBitmapDrawable circular = RoundedBitmapDrawableFactory.create(getResources(), avatar);
                circular.setCircular(true);
                icon.setImageDrawable(circular);
            }
        } catch (Throwable ignored) {
            // Avatar never blocks the ring screen — keep the generic icon.
        }
    }

    /**
     * Records the time the ring screen was displayed, as a long under 'last_ring_screen_shown_at'
     * in the "velvetec_push" SharedPreferences.
     */
    private void markRingScreenShown() {
        SharedPreferences prefs = getSharedPreferences(PushMessagingService.PREFS, Context.MODE_PRIVATE);
        // apply() writes asynchronously, so the main thread never waits on disk here.
        prefs.edit().putLong(PushMessagingService.KEY_RING_SCREEN_SHOWN_AT, System.currentTimeMillis()).apply();
    }

    private void answer() {
        // Cancel the ringing notification so it doesn't linger once the call is answered here.
        cancelRingNotification();
        // Launch MainActivity with the call_action extra that asks it to answer the call.
        Intent launch = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP hands the intent to an existing MainActivity through
        // onNewIntent instead of stacking a second copy.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch.putExtra("call_action", "answer");
        if (callId != null) launch.putExtra("call_id", callId);
        startActivity(launch);
        finishRingScreen();
    }

    private void decline() {
        // Same decline broadcast the notification action uses.
        Intent decline = new Intent(this, CallActionReceiver.class);
        decline.setAction(CallActionReceiver.ACTION_DECLINE);
        if (callId != null) decline.putExtra(CallActionReceiver.EXTRA_CALL_ID, callId);
        sendBroadcast(decline);
        finishRingScreen();
    }

    private void cancelRingNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(INCOMING_NOTIFICATION_ID);
    }

    /** Single teardown point: stop the timeout and leave no task behind. */
    private void finishRingScreen() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        // Also removes the ring screen's task from recents, so nothing is left to resume.
        finishAndRemoveTask();
    }

    @Override
    protected void onDestroy() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        // Only clear when the reference still points here, because a newer instance may already
        // have replaced it.
        if (current.get() == this) current = new WeakReference<>(null);
        super.onDestroy();
    }
}
