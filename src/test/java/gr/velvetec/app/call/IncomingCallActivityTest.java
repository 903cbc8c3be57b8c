/*
 * Robolectric tests of the incoming-call screen, built from intent extras. The answer button
 * starts MainActivity with call_action answer and the call id, and decline sends an explicit
 * ACTION_DECLINE broadcast to CallActionReceiver; both then finish the screen. Without caller_name
 * the title falls back to the app name, and the screen finishes itself 65 s after launch. A cached
 * avatar for caller_id is shown as a rounded bitmap.
 */
package gr.velvetec.app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import gr.velvetec.app.MainActivity;
import gr.velvetec.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private IncomingCallActivity ring(Intent extras) {
        // Copies the extras onto an explicit intent and runs the activity through setup, so its
        // views exist and its own timers start counting from here.
        Intent full = new Intent(app, IncomingCallActivity.class).putExtras(extras);
        return Robolectric.buildActivity(IncomingCallActivity.class, full).setup().get();
    }

    private static String title(IncomingCallActivity screen) {
        return ((TextView) screen.findViewById(R.id.incoming_title)).getText().toString();
    }

    @Test
    public void answerOpensMainActivityWithTheCallAndCloses() {
        IncomingCallActivity screen = ring(new Intent().putExtra("caller_name", "Ana").putExtra("call_id", "c7"));
        assertEquals("Ana", title(screen));
        screen.findViewById(R.id.btn_answer).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("answer", started.getStringExtra("call_action"));
        assertEquals("c7", started.getStringExtra("call_id"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declineBroadcastsToCallActionReceiverAndCloses() {
        IncomingCallActivity screen = ring(new Intent().putExtra("caller_name", "Ana").putExtra("call_id", "c7"));
        screen.findViewById(R.id.btn_decline).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The click is the most recent send, so the decline is the last broadcast recorded;
        // Robolectric gives each test a fresh application, so earlier tests add none.
        Intent decline = sent.get(sent.size() - 1);
        assertEquals(CallActionReceiver.class.getName(), decline.getComponent().getClassName());
        assertEquals(CallActionReceiver.ACTION_DECLINE, decline.getAction());
        assertEquals("c7", decline.getStringExtra("call_id"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutACallerNameItShowsTheAppAndItClosesItselfAfter65s() {
        IncomingCallActivity screen = ring(new Intent().putExtra("call_id", "c7"));
        assertEquals(app.getString(R.string.app_name), title(screen));
        // After 64 s the screen is still open and one more second closes it, which fixes the
        // self-close at 65 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCachedAvatarOfTheCallerIsShown() throws Exception {
        // Writes the JPEG at the path CallPlugin.avatarCacheFile gives for id 42, the file the
        // screen looks up from the long caller_id extra; mkdirs is needed because the cache
        // directory may not exist yet.
        File avatar = CallPlugin.avatarCacheFile(app, 42);
        avatar.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        IncomingCallActivity screen = ring(new Intent().putExtra("caller_name", "Ana").putExtra("caller_id", 42L));
        ImageView icon = screen.findViewById(R.id.incoming_app_icon);
        assertTrue(icon.getDrawable() instanceof RoundedBitmapDrawable);
    }
}
