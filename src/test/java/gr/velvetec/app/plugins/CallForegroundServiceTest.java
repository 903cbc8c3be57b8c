/*
 * Checks that CallForegroundService, once created and started, runs in the foreground with
 * notification 4711 on the velvetec_ongoing_call channel and reports isRunning. It must keep a
 * wake lock held through three hours of idle time. Destroying it must clear isRunning and release
 * the lock.
 */
package gr.velvetec.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CallForegroundServiceTest {

    @Test
    public void runsInTheForegroundHoldingARenewedWakeLockUntilDestroyed() {
        ServiceController<CallForegroundService> controller =
            Robolectric.buildService(CallForegroundService.class).create().startCommand(0, 1);
        assertEquals(4711, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("velvetec_ongoing_call", shadowOf(controller.get()).getLastForegroundNotification().getChannelId());
        assertTrue(CallForegroundService.isRunning());
        // The most recently created wake lock, which the service took when it started.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Each acquire lasts 2 h; the 30-min renewals keep a 3-h call held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        assertTrue(wakeLock.isHeld());

        controller.destroy();
        assertFalse(CallForegroundService.isRunning());
        assertFalse(wakeLock.isHeld());
    }
}
