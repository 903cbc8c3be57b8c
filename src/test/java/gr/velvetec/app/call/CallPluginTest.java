package gr.velvetec.app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import gr.velvetec.app.MainActivity;
import gr.velvetec.app.Page;
import gr.velvetec.app.plugins.CallForegroundService;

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

    private static Intent callAction(String action) {
        return new Intent(Intent.ACTION_MAIN).putExtra("call_action", action).putExtra("call_id", "c7");
    }

    private static boolean lockScreenFlags(MainActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(shadow.getShowWhenLocked(), shadow.getTurnScreenOn());
        return shadow.getShowWhenLocked();
    }

    private void ringing() {
        nm.notify(4712, new Notification.Builder(app, "velvetec_incoming_call").setSmallIcon(android.R.drawable.stat_sys_phone_call).build());
    }

    @Test
    public void declineBroadcastCancelsTheRingAndQueuesTheActionForThePage() throws Exception {
        MainActivity activity = Page.launch(new Intent(Intent.ACTION_MAIN));
        ringing();
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class).setup().get();
        app.sendBroadcast(new Intent(app, CallActionReceiver.class)
            .setAction(CallActionReceiver.ACTION_DECLINE).putExtra("call_id", "c7"));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(nm).getNotification(4712));
        assertTrue(screen.isFinishing());
        JSONObject pending = Page.call(activity, "Call", "getPendingAction", "{}").getJSONObject("data");
        assertEquals("decline", pending.getString("action"));
        assertEquals("c7", pending.getString("callId"));
        assertEquals("", Page.call(activity, "Call", "getPendingAction", "{}").getJSONObject("data").getString("action"));
    }

    @Test
    public void declineGivenToMainActivityLeavesTheLockScreenAlone() throws Exception {
        ringing();
        MainActivity activity = Page.launch(callAction("decline"));
        assertNull(shadowOf(nm).getNotification(4712));
        assertFalse(lockScreenFlags(activity));
        assertEquals("decline", Page.call(activity, "Call", "getPendingAction", "{}").getJSONObject("data").getString("action"));
    }

    @Test
    public void answerPutsTheCallScreenOverTheLockScreenAndTellsThePage() throws Exception {
        ringing();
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
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Page.call(activity, "Call", "callUiDone", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lockScreenFlags(activity));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void flagsOutliveStopAndTheFailsafeReleasesThemOnceTheCallServiceStopped() {
        ActivityController<MainActivity> controller = Page.start(callAction("answer"));
        MainActivity activity = controller.pause().stop().get();
        assertTrue(lockScreenFlags(activity));
        ServiceController<CallForegroundService> service =
            Robolectric.buildService(CallForegroundService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertTrue(lockScreenFlags(activity));
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertFalse(lockScreenFlags(activity));
    }
}
