/*
 * Robolectric tests of the Call plugin, reached the way the page reaches it through Page.call.
 * They cover decline and answer actions that arrive as a broadcast or as a MainActivity intent,
 * and the lock-screen flags that answer sets and later releases. They also cover lock-screen
 * status, the settings shortcuts, keyguard dismissal and the avatar cache on disk. Several tests
 * first post the ring notification and then check that the action under test cancels it, idling
 * the main looper wherever work completes through it.
 */
package gr.velvetec.app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;

import gr.velvetec.app.MainActivity;
import gr.velvetec.app.Page;
import gr.velvetec.app.plugins.CallForegroundService;
import gr.velvetec.app.push.PushMessagingService;

import java.io.ByteArrayOutputStream;
import java.io.File;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CallPluginTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Builds a launch intent shaped like the one the incoming-call screen's answer button sends: a
     * call_action extra plus call id c7, which the tests expect to see again in what the page
     * receives.
     */
    private static Intent callAction(String action) {
        return new Intent(Intent.ACTION_MAIN).putExtra("call_action", action).putExtra("call_id", "c7");
    }

    /**
     * Reads show-when-locked and turn-screen-on together; the assertion fails on any state where
     * only one of the two is set, so callers can treat the pair as one boolean.
     */
    private static boolean lockScreenFlags(MainActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(shadow.getShowWhenLocked(), shadow.getTurnScreenOn());
        return shadow.getShowWhenLocked();
    }

    private void ringing() {
        // Posts notification id 4712 on the velvetec_incoming_call channel, the ring that the call
        // actions are expected to cancel.
        nm.notify(4712, new Notification.Builder(app, "velvetec_incoming_call").setSmallIcon(android.R.drawable.stat_sys_phone_call).build());
    }

    @Test
    public void declineBroadcastCancelsTheRingAndQueuesTheActionForThePage() throws Exception {
        MainActivity activity = Page.launch(new Intent(Intent.ACTION_MAIN));
        ringing();
        // The incoming-call screen is opened so the test can check that a decline closes it too,
        // not only the notification.
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
        app.sendBroadcast(new Intent(app, CallActionReceiver.class)
            .setAction(CallActionReceiver.ACTION_DECLINE).putExtra("call_id", "c7"));
        // The broadcast and any work it posts run only when the main looper is idled, so checks
        // made before this would still see the ring.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(nm).getNotification(4712));
        assertTrue(screen.isFinishing());
        JSONObject pending = Page.call(activity, "Call", "getPendingAction", "{}").getJSONObject("data");
        assertEquals("decline", pending.getString("action"));
        assertEquals("c7", pending.getString("callId"));
        // A second read gives an empty action string, not a missing key, which shows that
        // getPendingAction consumes the queued action.
        assertEquals("", Page.call(activity, "Call", "getPendingAction", "{}").getJSONObject("data").getString("action"));
    }

    @Test
    public void declineGivenToMainActivityLeavesTheLockScreenAlone() throws Exception {
        ringing();
        // Here the decline is the launch intent itself; it must cancel the ring and queue the
        // action but, unlike answer, leave both lock-screen flags off.
        MainActivity activity = Page.launch(callAction("decline"));
        assertNull(shadowOf(nm).getNotification(4712));
        assertFalse(lockScreenFlags(activity));
        assertEquals("decline", Page.call(activity, "Call", "getPendingAction", "{}").getJSONObject("data").getString("action"));
    }

    @Test
    public void answerPutsTheCallScreenOverTheLockScreenAndTellsThePage() throws Exception {
        ringing();
        // Answer arrives as the launch intent and must set both lock-screen flags so the call UI
        // shows over the keyguard.
        MainActivity activity = Page.launch(callAction("answer"));
        assertNull(shadowOf(nm).getNotification(4712));
        assertTrue(lockScreenFlags(activity));
        // The event waits for the page's listener.
        JSONObject event = Page.call(activity, "Call", "addListener", "{\"eventName\":\"callAction\"}").getJSONObject("data");
        assertEquals("answer", event.getString("action"));
        assertEquals("c7", event.getString("callId"));
    }

    @Test
    public void callUiDoneClearsTheFlagsOnceAndMovesTheTaskBackWhenLocked() throws Exception {
        MainActivity activity = Page.launch(callAction("answer"));
        // The keyguard is locked after launch, so callUiDone sees a locked device and must move
        // the task back as well as clear the flags.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Page.call(activity, "Call", "callUiDone", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lockScreenFlags(activity));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void flagsOutliveStopAndTheFailsafeReleasesThemOnceTheCallServiceStopped() {
        // start keeps the lifecycle controller so the activity can be paused and stopped; the
        // flags must survive both.
        ActivityController<MainActivity> controller = Page.start(callAction("answer"));
        MainActivity activity = controller.pause().stop().get();
        assertTrue(lockScreenFlags(activity));
        ServiceController<CallForegroundService> service =
            Robolectric.buildService(CallForegroundService.class).create().startCommand(0, 1);
        // While CallForegroundService runs, 90 s of idle time leaves the flags set; after the
        // service is destroyed, another 90 s clears them, so the fallback release waits on the
        // service and fires within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertTrue(lockScreenFlags(activity));
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertFalse(lockScreenFlags(activity));
    }

    @Test
    public void lockScreenStatusReportsTheKeyguardAndTheLastRing() throws Exception {
        MainActivity activity = Page.launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // A call_ring push received while the keyguard is locked must record the ring time and
        // that it rang locked; building IncomingCallActivity afterwards must mark the ring screen
        // as shown for that ring.
        Robolectric.buildService(PushMessagingService.class).create().get()
            .onMessageReceived(new RemoteMessage.Builder("velvetec@fcm.googleapis.com").addData("type", "call_ring").build());
        Robolectric.buildActivity(IncomingCallActivity.class).setup();

        JSONObject status = Page.call(activity, "Call", "getLockScreenStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("deviceLocked"));
        assertTrue(status.getBoolean("deviceSecure"));
        assertTrue(status.getLong("lastRingAt") > 0);
        assertTrue(status.getBoolean("lastRingWasLocked"));
        assertTrue(status.getBoolean("ringScreenShownForLastRing"));
        assertFalse(status.getBoolean("isMiui"));
        // Only the presence of canUseFullScreenIntent is checked, not its value.
        assertTrue(status.has("canUseFullScreenIntent"));
    }

    @Test
    public void settingsShortcutsOpenTheirScreensOrTheAppDetails() throws Exception {
        MainActivity activity = Page.launch(new Intent(Intent.ACTION_MAIN));
        Page.call(activity, "Call", "openFullScreenIntentSettings", "{}");
        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.getAction());
        assertEquals("package:gr.velvetec.app", fullScreen.getDataString());

        // No MIUI permission editor on this device: the app details screen opens instead.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:gr.velvetec.app"));
        // Gives the app-details intent a resolving settings activity and turns on activity
        // checking, so any intent nothing resolves fails to start; openMiuiLockScreenSettings must
        // then land on ACTION_APPLICATION_DETAILS_SETTINGS.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.InstalledAppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        shadowOf((Application) app).checkActivities(true);
        Page.call(activity, "Call", "openMiuiLockScreenSettings", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void dismissKeyguardOnAnUnlockedDeviceAndDismissIncoming() throws Exception {
        MainActivity activity = Page.launch(new Intent(Intent.ACTION_MAIN));
        // Robolectric's keyguard starts unlocked, so dismissKeyguard must report dismissed as
        // true.
        assertTrue(Page.call(activity, "Call", "dismissKeyguard", "{}").getJSONObject("data").getBoolean("dismissed"));
        ringing();
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
        // dismissIncoming must cancel the ring notification and finish the open incoming-call
        // screen, checked after the main looper is idled.
        Page.call(activity, "Call", "dismissIncoming", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(4712));
        assertTrue(screen.isFinishing());
    }

    /**
     * Base64 of a real JPEG of the given size; NO_WRAP keeps line breaks out of the string, which
     * is pasted raw into hand-built JSON options where a newline would be invalid.
     */
    private static String jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void avatarCacheKeepsValidJpegsDropsBadInputAndEvicts() throws Exception {
        MainActivity activity = Page.launch(new Intent(Intent.ACTION_MAIN));
        File dir = new File(app.getFilesDir(), "call_avatars");
        // A 64×64 JPEG for user 42 is saved as 42.jpg under call_avatars, and decodeAvatarBounded
        // reads it back at its full 64 px width.
        assertTrue(Page.call(activity, "Call", "cacheAvatar", "{\"userId\":42,\"jpegBase64\":\"" + jpeg(64, 64) + "\"}").getBoolean("success"));
        assertTrue(new File(dir, "42.jpg").exists());
        assertEquals(64, CallPlugin.decodeAvatarBounded(app, 42).getWidth());

        // Each of these still answers success but writes nothing: an image 1025 px wide, text that
        // is not Base64, and user id 0; afterwards the directory holds only 42.jpg.
        String[] dropped = {
            "{\"userId\":43,\"jpegBase64\":\"" + jpeg(1025, 8) + "\"}",
            "{\"userId\":44,\"jpegBase64\":\"%%not base64%%\"}",
            "{\"userId\":0,\"jpegBase64\":\"" + jpeg(8, 8) + "\"}",
        };
        for (String options : dropped) {
            assertTrue(Page.call(activity, "Call", "cacheAvatar", options).getBoolean("success"));
        }
        assertEquals(1, dir.list().length);

        Page.call(activity, "Call", "cacheAvatar", "{\"userId\":7,\"jpegBase64\":\"" + jpeg(8, 8) + "\"}");
        // Eviction removes only the named user's file.
        Page.call(activity, "Call", "evictAvatar", "{\"userId\":42}");
        assertFalse(new File(dir, "42.jpg").exists());
        assertTrue(new File(dir, "7.jpg").exists());
        Page.call(activity, "Call", "clearAvatarCache", "{}");
        // clearAvatarCache must empty the directory but keep it, because list() returns null for a
        // missing directory and .length would then throw.
        assertEquals(0, dir.list().length);
    }
}
