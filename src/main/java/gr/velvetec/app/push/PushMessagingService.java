package gr.velvetec.app.push;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gr.velvetec.app.MainActivity;
import gr.velvetec.app.R;
import gr.velvetec.app.call.CallActionReceiver;
import gr.velvetec.app.call.CallPlugin;
import gr.velvetec.app.call.IncomingCallActivity;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * FCM receiver. Branches on the data field `type`:
 *   - `call_ring` → full-screen incoming-call notification.
 *   - `msg_ping`  → new-message notification.
 * The content fields arrive AES-GCM encrypted (`enc` + `iv`) and are
 * decrypted with the device key stored in SharedPreferences.
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "velvetec_incoming_call";
    private static final String MSG_CHANNEL_ID = "velvetec_messages";
    /**
     * Fixed id, so a new ring replaces the previous ring notification instead of stacking.
     */
    private static final int NOTIFICATION_ID = 4712;
    /** Base id for msg_ping notifications — distinct from the ring 4712, and
     *  per-room so pings from different rooms don't overwrite each other. */
    private static final int MSG_NOTIFICATION_ID_BASE = 5000;
    private static final String TYPE_CALL_RING = "call_ring";
    private static final String TYPE_MSG_PING = "msg_ping";

    public static final String PREFS = "velvetec_push";
    public static final String KEY_TOKEN = "fcm_token";
    public static final String KEY_TOKEN_SYNCED = "fcm_token_synced";
    /**
     * Base64'd 32-byte AES-GCM key used to decrypt the FCM payloads addressed
     * to this device (data fields `enc` + `iv`). Persisted here so the FCM
     * service can decrypt without waiting for JS.
     */
    public static final String KEY_DEVICE_KEY = "push_device_key";
    /** Marker: has the server stored the device key yet? */
    public static final String KEY_DEVICE_KEY_SYNCED = "push_device_key_synced";
    /** Epoch-ms of the most recent call_ring push. */
    public static final String KEY_LAST_RING_AT = "last_ring_at";
    /**
     * True if KeyguardManager reported the device as locked at the time of
     * the most recent ring().
     */
    public static final String KEY_LAST_RING_LOCKED = "last_ring_locked";
    /** Epoch-ms when the incoming-call screen was last shown. */
    public static final String KEY_RING_SCREEN_SHOWN_AT = "last_ring_screen_shown_at";

    @Override
    public void onNewToken(String token) {
        // Only stored here. JS reads it through getToken and sees the cleared flag until
        // markSynced runs.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Reset the synced flag so the new token gets registered with the
        // server again.
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putBoolean(KEY_TOKEN_SYNCED, false)
            .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A missing or unknown type is ignored and shows nothing.
        String type = message.getData().get("type");

        if (TYPE_CALL_RING.equals(type)) {
            onCallRing(message);
        } else if (TYPE_MSG_PING.equals(type)) {
            onMessagePing(message);
        }
    }

    private void onCallRing(RemoteMessage message) {
        // call_id stays plaintext; caller name/id arrive encrypted under the
        // device key. Without a decryptable name the notification shows a
        // generic headline.
        String callId = message.getData().get("call_id");
        String callerName = null;
        // Stays 0 unless a non-empty name decrypts. A 0 id means no caller_id extra and no avatar
        // lookup further on.
        long callerId = 0L;

        JSONObject plain = decryptSealed(message.getData().get("enc"), message.getData().get("iv"));
        if (plain != null) {
            String name = plain.optString("caller_name", "");
            if (!name.isEmpty()) {
                callerName = name;
                callerId = plain.optLong("caller_id", 0L);
            }
        }

        // Rings even when decryption fails or call_id is absent; the null values just skip their
        // extras.
        ring(callId, callerName, callerId);
    }

    /**
     * msg_ping ingress. The encrypted `enc` blob carries
     * {title, body, room_code, room_id, sender_id} under the device key. We
     * decrypt and render a local notification; nothing is shown if both
     * title and body are empty.
     */
    private void onMessagePing(RemoteMessage message) {
        String enc = message.getData().get("enc");
        String iv = message.getData().get("iv");
        JSONObject payload = decryptSealed(enc, iv);
        if (payload == null) return; // no device key yet / decrypt failed

        String title = payload.optString("title", "");
        String body = payload.optString("body", "");
        // Either field alone is enough. An empty title falls back to the app name, and an empty
        // body stays empty.
        if (title.isEmpty() && body.isEmpty()) return;

        showMessagePing(
            title.isEmpty() ? getString(R.string.app_name) : title,
            body,
            payload.optString("room_code", ""),
            payload.optInt("room_id", 0),
            payload.optLong("sender_id", 0L)
        );
    }

    /** Reads the stored device key + decrypts the AES-GCM envelope, returning
     *  the JSON plaintext. Null on any failure (no key yet, bad base64, wrong
     *  size, GCM auth tag mismatch) — caller treats it as "drop the push". */
    private JSONObject decryptSealed(String encBase64, String ivBase64) {
        if (encBase64 == null || ivBase64 == null) return null;
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            String keyB64 = prefs.getString(KEY_DEVICE_KEY, null);
            if (keyB64 == null) return null; // device hasn't registered yet
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into
            // null.
            byte[] key = Base64.decode(keyB64, Base64.NO_WRAP);
            byte[] enc = Base64.decode(encBase64, Base64.NO_WRAP);
            byte[] iv  = Base64.decode(ivBase64,  Base64.NO_WRAP);
            // AES-256 needs a 32-byte key, and 12 bytes is the nonce size this format uses. Any
            // other size is dropped before the cipher is built.
            if (key.length != 32 || iv.length != 12) return null;

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit tag. enc must hold the ciphertext with its 16-byte tag appended, the layout
            // doFinal expects.
            cipher.init(
                Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, iv)
            );
            // Throws on a tag mismatch, so a wrong key or altered payload never yields plaintext.
            byte[] plainBytes = cipher.doFinal(enc);
            return new JSONObject(new String(plainBytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Tampered/stale ciphertext or a rotated key — silently drop.
            return null;
        }
    }

    private void ring(String callId, String callerName, long callerId) {
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        createChannel(nm);

        // Persist evidence that a ring just happened, plus whether the
        // device was locked at the moment of the ring.
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // apply() updates the in-process values at once and writes to disk later.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putLong(KEY_LAST_RING_AT, System.currentTimeMillis())
            .putBoolean(KEY_LAST_RING_LOCKED, km != null && km.isKeyguardLocked())
            .apply();

        // Refresh the caller labels if the incoming-call screen is already up.
        IncomingCallActivity.updateIfShowing(callId, callerName, callerId);

        // Ongoing, so the user cannot swipe it away. It is posted only after the prefs write and
        // the screen refresh.
        nm.notify(NOTIFICATION_ID, buildCallNotification(callId, callerName, callerId));
    }

    private void createChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // An existing channel is left as is, so importance, sound and vibration edits here do not
        // reach devices where it already exists.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            getString(R.string.incoming_call_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription(getString(R.string.incoming_call_channel_desc));
        ch.enableVibration(true);
        // Off/on pairs in ms: start at once, buzz 1000, pause 800, buzz 1000, pause 800. The pre-O
        // builder path uses the same pattern.
        ch.setVibrationPattern(new long[]{ 0, 1000, 800, 1000, 800 });
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // With no default ringtone available, the channel keeps its default sound.
        if (ringtoneUri != null) {
            ch.setSound(
                ringtoneUri,
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
        }
        nm.createNotificationChannel(ch);
    }

    /**
     * Shows a HIGH-importance incoming-message notification for a `msg_ping`.
     * Separate channel + per-room notification id so a ping never overwrites
     * a ring; tapping opens the app and dismisses it. Adds the sender's
     * cached avatar when available. No-ops on a null NotificationManager.
     */
    private void showMessagePing(String title, String body, String roomCode, int roomId, long senderId) {
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        createMessageChannel(nm);

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        // roomId 1234 maps to 5234, and 0 maps to 5000. Ids 1000 apart share a slot (1234 and 2234
        // both give 5234), so the newer ping replaces the older.
        int notifId = MSG_NOTIFICATION_ID_BASE + (Math.abs(roomId) % 1000);
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // room_code rides as an extra so the app can open the room.
        if (roomCode != null && !roomCode.isEmpty()) {
            open.putExtra("room_code", roomCode);
        }
        PendingIntent contentIntent =
            PendingIntent.getActivity(this, notifId, open, piFlags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MSG_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setTimeoutAfter(15 * 60 * 1000L);

        // Best-effort sender avatar from the local cache.
        Bitmap avatar = loadCachedAvatar(senderId);
        if (avatar != null) {
            builder.setLargeIcon(avatar);
        }

        nm.notify(notifId, builder.build());
    }

    private void createMessageChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (nm.getNotificationChannel(MSG_CHANNEL_ID) != null) return;

        NotificationChannel ch = new NotificationChannel(
            MSG_CHANNEL_ID,
            getString(R.string.message_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription(getString(R.string.message_channel_desc));
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{ 0, 200, 100, 200 });
        ch.setShowBadge(true);
        // A secure lock screen shows a redacted version, and the text appears only after unlock.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(ch);
    }

    private Notification buildCallNotification(String callId, String callerName, long callerId) {
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // Full-screen activity: launched by the system for the incoming call.
        Intent full = new Intent(this, IncomingCallActivity.class);
        full.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (callId != null) full.putExtra("call_id", callId);
        if (callerName != null) full.putExtra("caller_name", callerName);
        // A 0 from a missing or undecrypted caller_id is left out, so the activity sees no id
        // rather than 0.
        if (callerId > 0) full.putExtra("caller_id", callerId);
        // Request codes 0–4 keep the call PendingIntents apart. incoming and answer differ only in
        // extras, so with a shared code FLAG_UPDATE_CURRENT would merge them into one intent
        // carrying the last extras.
        PendingIntent fullScreenPi =
            PendingIntent.getActivity(this, 1, full, piFlags);

        // Body tap opens MainActivity with the "incoming" action; the answer
        // button with "answer". Decline is handled by a broadcast receiver.
        PendingIntent incomingPi = activityIntent("incoming", callId, 4, piFlags);
        PendingIntent answerPi = activityIntent("answer", callId, 2, piFlags);
        Intent declineIntent = new Intent(this, CallActionReceiver.class);
        declineIntent.setAction(CallActionReceiver.ACTION_DECLINE);
        if (callId != null) declineIntent.putExtra(CallActionReceiver.EXTRA_CALL_ID, callId);
        PendingIntent declinePi =
            PendingIntent.getBroadcast(this, 3, declineIntent, piFlags);

        // Caller avatar from the local cache. Best-effort: any miss leaves
        // the Person icon empty and the notification still works.
        Person.Builder personBuilder = new Person.Builder()
            .setName(callerName != null ? callerName : getString(R.string.incoming_call_person))
            .setImportant(true);
        // The Person name is never null because of the fallback string. callerId 0 for an unknown
        // caller returns null without a lookup.
        Bitmap callerBitmap = loadCachedAvatar(callerId);
        if (callerBitmap != null) {
            personBuilder.setIcon(IconCompat.createWithBitmap(callerBitmap));
        }

        // CallStyle.forIncomingCall gives the Answer / Decline call layout.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(callerName != null ? callerName : getString(R.string.incoming_call_title))
            .setContentText(getString(R.string.incoming_call_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(incomingPi)
            .setFullScreenIntent(fullScreenPi, true)
            .setTimeoutAfter(60_000)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                personBuilder.build(),
                declinePi,
                answerPi
            ));

        // Pre-O: no channels, so the builder carries the default ringtone +
        // vibration itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (ringtoneUri != null) b.setSound(ringtoneUri);
            // Same vibration pattern as the O+ channel.
            b.setVibrate(new long[]{ 0, 1000, 800, 1000, 800 });
        }
        return b.build();
    }

    /**
     * Best-effort: load the cached avatar bitmap for a user. Returns null on
     * any miss — callers fall back to the avatar-less render.
     *
     * <p>Guarded by Throwable (not Exception) so that errors like
     * OutOfMemoryError during decode don't crash the push handler.
     */
    private Bitmap loadCachedAvatar(long userId) {
        // This also catches the 0 default used when the caller or sender id is missing.
        if (userId <= 0) return null;
        try {
            return CallPlugin.decodeAvatarBounded(this, userId);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Build a PendingIntent that opens MainActivity with the given call action.
     */
    private PendingIntent activityIntent(String action, String callId, int requestCode, int piFlags) {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("call_action", action);
        if (callId != null) i.putExtra("call_id", callId);
        // Only the request code keeps the actions apart, since these intents otherwise match.
        return PendingIntent.getActivity(this, requestCode, i, piFlags);
    }
}
