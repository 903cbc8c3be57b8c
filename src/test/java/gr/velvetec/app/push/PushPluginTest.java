/*
 * Tests the Push bridge as the page calls it on a launched MainActivity. It covers reporting a new
 * token with its sync flags, keeping one stable device key, the capability list, the notification
 * permission answer, and getToken failing when no token exists.
 */
package gr.velvetec.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import gr.velvetec.app.MainActivity;
import gr.velvetec.app.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {

    /**
     * A field initializer, so each test method gets its own launched activity.
     */
    private final MainActivity activity = Page.launch(new Intent(Intent.ACTION_MAIN));

    private JSONObject call(String method, String options) throws Exception {
        // Returns only the "data" object, or null when the answer has none.
        return Page.call(activity, "Push", method, options).optJSONObject("data");
    }

    @Test
    public void aNewTokenIsReportedUnsyncedUntilMarkedSynced() throws Exception {
        // Hands token t1 to a created service the way FCM would announce a new token.
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("t1");
        JSONObject token = call("getToken", "{}");
        assertEquals("t1", token.getString("token"));
        assertFalse(token.getBoolean("synced"));
        assertFalse(token.getBoolean("keySynced"));

        // keyStored false sets the token synced flag but leaves keySynced false.
        call("markSynced", "{\"keyStored\":false}");
        token = call("getToken", "{}");
        assertTrue(token.getBoolean("synced"));
        assertFalse(token.getBoolean("keySynced"));
    }

    @Test
    public void oneDeviceKeyCapsAndNotificationPermission() throws Exception {
        String key = call("getDeviceKey", "{}").getString("key");
        // 32 bytes is an AES-256 key. The second call must return the same key, not a new one.
        assertEquals(32, Base64.decode(key, Base64.NO_WRAP).length);
        assertEquals(key, call("getDeviceKey", "{}").getString("key"));
        // msg_v1 must come first in the caps list.
        assertEquals("msg_v1", call("getCaps", "{}").getJSONArray("caps").getString(0));

        // With POST_NOTIFICATIONS already granted, requestNotifications must answer granted true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(call("requestNotifications", "{}").getBoolean("granted"));
    }

    @Test
    public void withNoTokenYetAndNoPlayServicesGetTokenRejects() throws Exception {
        // Firebase is set up and no token was stored in this test. The call must therefore go
        // through the token request, which fails without Play services, so the answer's success is
        // false.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        assertFalse(Page.call(activity, "Push", "getToken", "{}").getBoolean("success"));
    }
}
