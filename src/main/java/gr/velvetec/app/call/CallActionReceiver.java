package gr.velvetec.app.call;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the native incoming-call notification's Decline button. */
public class CallActionReceiver extends BroadcastReceiver {

    public static final String ACTION_DECLINE = "gr.velvetec.app.CALL_DECLINE";
    public static final String EXTRA_CALL_ID = "call_id";
    /**
     * This must match the id in MainActivity and CallPlugin that cancels the same notification.
     */
    private static final int INCOMING_NOTIFICATION_ID = 4712;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(INCOMING_NOTIFICATION_ID);
        // Also tear down the IncomingCallActivity if it's the surface currently
        // showing, so the full-screen UI doesn't stay open after declining.
        IncomingCallActivity.dismissIfShowing();
        // The call id may be null here. flush() then reports it to JS as an empty string.
        CallPlugin.enqueue("decline", intent.getStringExtra(EXTRA_CALL_ID));
        // MainActivity is not launched here, so declining never wakes or
        // unlocks the device.
    }
}
