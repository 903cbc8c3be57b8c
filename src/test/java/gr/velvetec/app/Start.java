package gr.velvetec.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: Robolectric launches the manifest's launcher activity, as Android
 * does, and this prints what it did. Not part of the test run; start it with
 * {@code mvn -B test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = pm.getLaunchIntentForPackage("gr.velvetec.app");
        System.out.println("launcher activity: " + launcher.getComponent().getClassName());
        MainActivity activity = Page.launch(launcher);
        Bridge bridge = activity.getBridge();
        for (String plugin : new String[] {"AudioRoute", "Push", "SecureStore", "Call"}) {
            System.out.println("plugin " + plugin + ": " + (bridge.getPlugin(plugin) != null ? "registered" : "MISSING"));
        }
        boolean secure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        System.out.println("window FLAG_SECURE: " + secure);
        System.out.println("WebView loaded: " + Page.webView(activity).getLastLoadedUrl());
    }
}
