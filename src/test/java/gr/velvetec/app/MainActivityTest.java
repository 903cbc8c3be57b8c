/*
 * Robolectric checks of how MainActivity starts up and handles room links. A plain launch
 * registers the four plugins the page calls, sets FLAG_SECURE on the window, loads the site root
 * and sends WebView downloads to an ACTION_VIEW intent. A room_code extra leads to exactly one
 * load of the encoded join URL. When the extra arrives through onNewIntent, that load comes 500 ms
 * later, and handing in the same intent again loads nothing.
 */
package gr.velvetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Join URL expected for the room code "a b&c": percent-encoding turns the space into %20 and
     * the & into %26, so the & stays inside the join value instead of starting another query
     * parameter.
     */
    private static final String JOIN = "https://messenger.example/chat.php?join=a%20b%26c";

    @Test
    public void launchRegistersPluginsSecuresWindowLoadsSiteAndHandsDownloadsOn() {
        MainActivity activity = Page.launch(new Intent(Intent.ACTION_MAIN));
        Bridge bridge = activity.getBridge();
        for (String plugin : new String[] {"AudioRoute", "Push", "SecureStore", "Call"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals("https://messenger.example/", Page.webView(activity).getLastLoadedUrl());

        // Calls the listener that the activity set on the WebView, as the WebView does for a file
        // link; the file's URL must then leave the app as an ACTION_VIEW intent.
        Page.webView(activity).getDownloadListener()
            .onDownloadStart("https://messenger.example/f/report.pdf", "ua", "attachment", "application/pdf", 10);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://messenger.example/f/report.pdf", viewer.getDataString());
    }

    @Test
    public void roomLinkOpensTheRoomAfter500msOnce() {
        MainActivity activity = Page.launch(new Intent(Intent.ACTION_MAIN).putExtra("room_code", "a b&c"));
        List<String> urls = Page.webView(activity).urls;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, urls.stream().filter(JOIN::equals).count());

        Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("room_code", "a b&c");
        activity.onNewIntent(link);
        // 499 ms is one short of the delay, so the count must still be 1; the next millisecond
        // brings it to 2, which pins the delay at exactly 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(1, urls.stream().filter(JOIN::equals).count());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, urls.stream().filter(JOIN::equals).count());

        // The same intent handed in again navigates no more.
        activity.onNewIntent(link);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, urls.stream().filter(JOIN::equals).count());
    }
}
