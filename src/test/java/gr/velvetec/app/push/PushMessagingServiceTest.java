/*
 * Tests that an encrypted push reaching the app is decrypted and turned into notifications. Before
 * each test the app is asked for its device key through the Push bridge. deliver then seals a JSON
 * payload under a key, broadcasts it as an FCM receive intent, waits for the receiver to ask for
 * the messaging service, runs that service itself and waits for it to stop. Assertions read what
 * was posted from the shadow NotificationManager. The cases cover call rings with a readable or
 * unreadable payload, per-room message pings, and pings that must post nothing.
 */
package gr.velvetec.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import gr.velvetec.app.MainActivity;
import gr.velvetec.app.Page;
import gr.velvetec.app.R;
import gr.velvetec.app.call.CallActionReceiver;
import gr.velvetec.app.call.IncomingCallActivity;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    /**
     * JUnit builds a new instance for each test method, so these fields bind to that test's
     * application and notification manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
        shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Base64 AES key the app reported in registerDevice. Deliveries sealed under it should
     * decrypt; otherKey() is used to make them fail.
     */
    private String deviceKey;

    @Before
    public void registerDevice() throws Exception {
        // Launching the page and calling getDeviceKey makes the app hold a key. Sealing with any
        // key the app never gave out would only exercise the failure path.
        MainActivity page = Page.launch(new Intent(Intent.ACTION_MAIN));
        deviceKey = Page.call(page, "Push", "getDeviceKey", "{}").getJSONObject("data").getString("key");
    }

    /**
     * FCM's part, as Play services plays it: a high-priority data message whose content is sealed
     * with AES-GCM under the given key, as an ordered broadcast to the app. Android's part, the
     * start of the service that the receiver asks for, is played here.
     */
    static void deliver(String type, String key, String json, String... plain) throws Exception {
        // 12 random bytes, the usual GCM nonce length. The nonce travels unencrypted in the "iv"
        // extra so the service can decrypt.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The decoded key must be 16, 24 or 32 bytes for AES. The 128-bit tag is appended to the
        // ciphertext by doFinal, so decrypting under a different key fails the tag check.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"),
            new GCMParameterSpec(128, iv));
        Application app = RuntimeEnvironment.getApplication();
        Intent fcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            .putExtra("type", type)
            .putExtra("enc", Base64.encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
            .putExtra("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        // Extras after json are read as name/value pairs and sent in clear. For example,
        // "call_id", "c7" becomes the extra call_id=c7. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < plain.length; i += 2) fcm.putExtra(plain[i], plain[i + 1]);
        app.sendOrderedBroadcast(fcm, null);

        Intent event = null;
        // Polls at most 500 rounds, 10 ms apart, about 5 s in all. Each round idles the main
        // looper so the broadcast is dispatched. Sleeping between rounds gives work outside the
        // main looper time to request the service.
        for (int i = 0; i < 500 && event == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            event = shadowOf(app).getNextStartedService();
            if (event == null) Thread.sleep(10);
        }
        // If no service was started in time, the action compared is null and the test fails here.
        assertEquals("com.google.firebase.MESSAGING_EVENT", event == null ? null : event.getAction());
        // The started intent is only recorded, so the service is built with it and started by hand
        // with flags 0 and startId 1.
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class, event)
            .create().startCommand(0, 1).get();
        // Waits up to about 5 s for the service to stop itself, so its notifications exist before
        // the caller asserts. If it never stops, the loop ends without failing.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
    }

    /**
     * A fresh random 32-byte key, which in practice differs from the device key, so payloads
     * sealed with it cannot be opened by the app.
     */
    static String otherKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    @Test
    public void callRingPostsTheRingingNotificationWithTheDecryptedCaller() throws Exception {
        // Caller name and id go inside the sealed payload, while call_id is sent in clear.
        deliver("call_ring", deviceKey, "{\"caller_name\":\"Ana\",\"caller_id\":42}", "call_id", "c7");

        // 4712 is the id the ring notification is expected under.
        Notification n = notifications.getNotification(4712);
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("velvetec_incoming_call", n.getChannelId());
        assertEquals(Notification.CallStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // The full-screen intent must carry both the clear call_id and the decrypted caller
        // fields. Here caller_id 42 is read back as a long.
        Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("c7", full.getStringExtra("call_id"));
        assertEquals("Ana", full.getStringExtra("caller_name"));
        assertEquals(42L, full.getLongExtra("caller_id", 0));

        // Decline goes to the broadcast receiver. Answer and tap both open MainActivity with the
        // same call_id and differ only in call_action.
        Intent decline = shadowOf(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class)).getSavedIntent();
        assertEquals(CallActionReceiver.class.getName(), decline.getComponent().getClassName());
        assertEquals("c7", decline.getStringExtra("call_id"));
        Intent answer = shadowOf(n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)).getSavedIntent();
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        for (Intent i : new Intent[] {answer, tap}) {
            assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
            assertEquals("c7", i.getStringExtra("call_id"));
        }
        assertEquals("answer", answer.getStringExtra("call_action"));
        assertEquals("incoming", tap.getStringExtra("call_action"));
        // Ringing records a positive last_ring_at time in the app's push preferences.
        assertTrue(app.getSharedPreferences("velvetec_push", Context.MODE_PRIVATE).getLong("last_ring_at", 0) > 0);
    }

    @Test
    public void callRingSealedUnderAnotherKeyStillRingsWithTheGenericTitle() throws Exception {
        // Only the payload is unreadable. The clear call_id still lets the ring be posted.
        deliver("call_ring", otherKey(), "{\"caller_name\":\"Ana\",\"caller_id\":42}", "call_id", "c7");
        Notification n = notifications.getNotification(4712);
        // CallStyle titles the notification with the caller Person, here the generic one.
        assertEquals(app.getString(R.string.incoming_call_person), n.extras.getString(Notification.EXTRA_TITLE));
        // The decrypted caller name is missing, so no caller_name extra is attached.
        assertNull(shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra("caller_name"));
    }

    @Test
    public void messagePingPostsPerRoomNotificationWhoseTapOpensTheRoom() throws Exception {
        // No clear extras: title, body and room data exist only inside the sealed payload.
        deliver("msg_ping", deviceKey, "{\"title\":\"Bo\",\"body\":\"hi\",\"room_code\":\"r1\",\"room_id\":1234}");
        // 5234 is the id expected for room_id 1234.
        Notification n = notifications.getNotification(5234);
        assertEquals("velvetec_messages", n.getChannelId());
        assertEquals("Bo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", n.extras.getString(Notification.EXTRA_TEXT));

        // Opening the page from the tap intent must load the join URL for room_code r1. Advancing
        // the clock by a second lets delayed loading run first.
        MainActivity opened = Page.launch(shadowOf(n.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://messenger.example/chat.php?join=r1", Page.webView(opened).getLastLoadedUrl());
    }

    @Test
    public void messagePingWithNothingToShowOrUndecryptablePostsNothing() throws Exception {
        // An empty title and body give nothing to show, and a payload under another key cannot be
        // read. Neither delivery may post, so the total count stays 0.
        deliver("msg_ping", deviceKey, "{\"title\":\"\",\"body\":\"\",\"room_id\":1}");
        deliver("msg_ping", otherKey(), "{\"title\":\"Bo\",\"body\":\"hi\",\"room_id\":2}");
        assertEquals(0, notifications.size());
    }
}
