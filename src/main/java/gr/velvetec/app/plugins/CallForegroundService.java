package gr.velvetec.app.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import gr.velvetec.app.MainActivity;
import gr.velvetec.app.R;

/**
 * Foreground service for an active call. Keeps the process in the foreground
 * (microphone type) and holds a partial wake lock that is renewed
 * periodically while the call runs.
 */
public class CallForegroundService extends Service {

    private static final String CHANNEL_ID = "velvetec_ongoing_call";
    private static final int NOTIFICATION_ID = 4711;

    /**
     * Timeout passed to each wake-lock acquire, so an orphaned hold is
     * dropped by the OS eventually.
     */
    private static final long WAKELOCK_TIMEOUT_MS = 2 * 60 * 60 * 1000L; // 2h

    /**
     * Time between wake-lock renewals. Each renewal re-acquires with
     * `WAKELOCK_TIMEOUT_MS`, well before the active hold expires.
     */
    private static final long WAKELOCK_RENEW_MS = 30 * 60 * 1000L; // 30 min

    private PowerManager.WakeLock wakeLock;
    private final Handler renewHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper, the same thread as onStartCommand and onDestroy, so the running
     * check and removeCallbacks never race with a tick in progress.
     */
    private final Runnable renewRunnable = new Runnable() {
        @Override public void run() {
            if (!running) return; // service was stopped between ticks
            try {
                if (wakeLock != null) wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
            } catch (Exception ignored) {}
            // Reposts itself, so exactly one renewal chain exists as long as every start removes
            // pending callbacks before posting.
            renewHandler.postDelayed(this, WAKELOCK_RENEW_MS);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground FIRST: startForegroundService() requires startForeground()
        // to be called shortly after, so the wake-lock work comes afterwards.
        // If going foreground fails, stop right away.
        try {
            startInForeground();
            // Static and volatile so isRunning() reflects state from any thread without a service
            // reference. Set only after the foreground call succeeded.
            running = true;
        } catch (Exception e) {
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        acquireWakeLock();
        // Reset renewal schedule (in case onStartCommand fires for an
        // already-running service mid-call).
        renewHandler.removeCallbacks(renewRunnable);
        // First renewal comes after 30 min and each tick extends the hold. A 3-hour call sees six
        // renewals and never reaches the 2h timeout.
        renewHandler.postDelayed(renewRunnable, WAKELOCK_RENEW_MS);
        // START_NOT_STICKY: if the system kills us, don't auto-restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        renewHandler.removeCallbacks(renewRunnable);
        // The field is nulled after release, so a later start builds a new lock instead of reusing
        // this one.
        releaseWakeLock();
        super.onDestroy();
    }

    private void startInForeground() {
        createChannel();
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Created once. An existing channel keeps its first importance and sound, so edits here do
        // not reach devices where it already exists.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.call_channel_name),
                NotificationManager.IMPORTANCE_LOW
            );
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification() {
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23. Newer Android rejects a PendingIntent that states
            // neither mutability flag.
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, piFlags);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.call_notification_title))
            .setContentText(getString(R.string.call_notification_text))
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .build();
    }

    private void acquireWakeLock() {
        // Already held: nothing to do.
        if (wakeLock != null && wakeLock.isHeld()) return;

        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A missing PowerManager leaves the call running with no wake lock held.
            if (pm == null) return;
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VelveTec::call");
            // Not reference-counted, so the repeated acquire calls from renewals need no matching
            // releases. One release() drops the hold.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
        } catch (Exception ignored) {}
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        wakeLock = null;
    }

    private static volatile boolean running = false;
    public static boolean isRunning() { return running; }
}
