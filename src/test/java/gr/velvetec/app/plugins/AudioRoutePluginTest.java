/*
 * Robolectric tests of the AudioRoute plugin, driven as the page drives it, with the available
 * communication devices set on ShadowAudioManager. startCallAudio sets MODE_IN_COMMUNICATION,
 * requests audio focus and starts CallForegroundService only when RECORD_AUDIO is granted;
 * stopCallAudio undoes each step. setMode picks the requested device when one is present and
 * otherwise falls back by priority. A headset plugged in during a call takes the route and is
 * reported to a routeChanged listener.
 */
package gr.velvetec.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import gr.velvetec.app.MainActivity;
import gr.velvetec.app.Page;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutePluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These fields are built for each test instance, so every test gets its own launched
     * MainActivity before its body runs.
     */
    private final MainActivity activity = Page.launch(new Intent(Intent.ACTION_MAIN));
    private final AudioManager audio = activity.getSystemService(AudioManager.class);
    private final ShadowAudioManager devices = shadowOf(audio);

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    /**
     * Unwraps data from the {success, data} answer; optJSONObject yields null instead of throwing
     * when an answer has no data.
     */
    private JSONObject call(String method, String options) throws Exception {
        return Page.call(activity, "AudioRoute", method, options).optJSONObject("data");
    }

    @Test
    public void callAudioTakesFocusModeRouteAndTheCallServiceAndStopUndoesThem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        devices.setAvailableCommunicationDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)));
        JSONObject started = call("startCallAudio", "{}");
        assertEquals("earpiece", started.getString("mode"));
        assertTrue(started.getBoolean("foregroundService"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertNotNull(devices.getLastAudioFocusRequest());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CallForegroundService.class.getName(), service.getComponent().getClassName());

        call("stopCallAudio", "{}");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNotNull(devices.getLastAbandonedAudioFocusRequest());
        // Stopping also clears the chosen communication device.
        assertNull(audio.getCommunicationDevice());
        assertEquals(CallForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutRecordAudioTheCallServiceIsNotStarted() throws Exception {
        assertFalse(call("startCallAudio", "{}").getBoolean("foregroundService"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void routesAreChosenByRequestThenByPriority() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        devices.setAvailableCommunicationDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE),
            device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_WIRED_HEADSET)));

        JSONObject speaker = call("setMode", "{\"mode\":\"speaker\"}");
        assertEquals("speaker", speaker.getString("mode"));
        assertEquals("speaker", speaker.getString("requested"));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertEquals("speaker", call("getMode", "{}").getString("mode"));
        // auto, with earpiece, speaker and wired headset available, picks wired, so a wired
        // headset ranks above both built-in routes.
        assertEquals("wired", call("setMode", "{\"mode\":\"auto\"}").getString("mode"));
        JSONObject bluetooth = call("setMode", "{\"mode\":\"bluetooth\"}");
        // No Bluetooth device is available, so the request is echoed in requested while the route
        // stays on the auto choice, wired.
        assertEquals("wired", bluetooth.getString("mode"));
        assertEquals("bluetooth", bluetooth.getString("requested"));

        JSONArray listed = call("listDevices", "{}").getJSONArray("devices");
        // All three devices come back, with earpiece listed first.
        assertEquals(3, listed.length());
        assertEquals("earpiece", listed.getJSONObject(0).getString("route"));
        assertTrue(call("ensureBluetoothPermission", "{}").getBoolean("granted"));
    }

    @Test
    public void aHeadsetPluggedInDuringACallTakesTheRouteAndTellsThePage() throws Exception {
        devices.setAvailableCommunicationDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)));
        // send rather than call: addListener answers each time the event fires, so its callback id
        // is kept and answers() collects the events later.
        String listener = Page.send(activity, "AudioRoute", "addListener", "{\"eventName\":\"routeChanged\"}");
        assertEquals("earpiece", call("startCallAudio", "{}").getString("mode"));

        // No further call comes from the page: the plugin itself must switch the communication
        // device to the new headset and emit a routeChanged event whose mode is wired.
        devices.addAvailableCommunicationDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), true);
        List<JSONObject> events = Page.answers(activity, listener);
        assertEquals("wired", events.get(events.size() - 1).getJSONObject("data").getString("mode"));
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.getCommunicationDevice().getType());
        // Stops call audio so the mode, focus and service do not outlast the test.
        call("stopCallAudio", "{}");
    }
}
