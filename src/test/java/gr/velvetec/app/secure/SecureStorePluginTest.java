/*
 * Tests the SecureStore bridge through Page.call on a launched MainActivity. A value that is set
 * comes back from get, is gone after remove, and any of the three calls is refused without a key.
 */
package gr.velvetec.app.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import gr.velvetec.app.MainActivity;
import gr.velvetec.app.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureStorePluginTest {

    @Test
    public void keptValuesComeBackAndRemovedOnesAreGone() throws Exception {
        MainActivity activity = Page.launch(new Intent(Intent.ACTION_MAIN));
        // set must report success before the value is read back.
        assertTrue(Page.call(activity, "SecureStore", "set", "{\"key\":\"session\",\"value\":\"s3cr3t\"}").getBoolean("success"));
        JSONObject got = Page.call(activity, "SecureStore", "get", "{\"key\":\"session\"}");
        assertEquals("s3cr3t", got.getJSONObject("data").getString("value"));

        Page.call(activity, "SecureStore", "remove", "{\"key\":\"session\"}");
        JSONObject gone = Page.call(activity, "SecureStore", "get", "{\"key\":\"session\"}").getJSONObject("data");
        // After remove, get still answers with data: "value" is present and JSON null, not absent.
        assertTrue(gone.has("value") && gone.isNull("value"));
    }

    @Test
    public void callsWithoutAKeyAreRejected() throws Exception {
        MainActivity activity = Page.launch(new Intent(Intent.ACTION_MAIN));
        // Each method gets a value but no key, and every one of set, get and remove must answer
        // success false.
        for (String method : new String[] {"set", "get", "remove"}) {
            JSONObject answer = Page.call(activity, "SecureStore", method, "{\"value\":\"v\"}");
            assertFalse(method, answer.getBoolean("success"));
        }
    }
}
