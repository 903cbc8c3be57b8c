package gr.velvetec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The tests' stand-in for the messenger page and for the device's WebView provider: launches
 * MainActivity under Robolectric and calls its plugins the way the page does, through
 * Capacitor's androidBridge message handler. Its shadows, named in robolectric.properties, stand
 * in for the device's WebView provider and keyguard.
 */
public final class Page {

    private static int nextCallbackId = 1;

    private Page() {}

    /** The WebView provider's service-worker controller, which Capacitor's bridge asks for. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * The device's keyguard, as Robolectric's shadow plays it, but taking the null callback that
     * Android's requestDismissKeyguard allows (the shadow calls it unchecked).
     */
    @Implements(KeyguardManager.class)
    public static class Keyguard extends ShadowKeyguardManager {
        @Implementation @Override
        protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
            super.requestDismissKeyguard(activity, callback != null ? callback : new KeyguardManager.KeyguardDismissCallback() {});
        }
    }

    /** Keeps every script and URL that the WebView was given, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();
        public final List<String> urls = new ArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    public static MainActivity launch(Intent intent) {
        return start(intent).get();
    }

    /** Launches MainActivity through its whole start, and hands back its lifecycle. */
    public static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(provider);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static RecordingWebView webView(MainActivity activity) {
        return Shadow.extract(activity.getBridge().getWebView());
    }

    /** Calls plugin.method(options) and waits for its answer: {success, data} or {success, error}. */
    public static JSONObject call(MainActivity activity, String plugin, String method, String options)
            throws Exception {
        String id = send(activity, plugin, method, options);
        for (int i = 0; i < 1000; i++) {
            List<JSONObject> got = answers(activity, id);
            if (!got.isEmpty()) return got.get(0);
            Thread.sleep(10);
        }
        throw new AssertionError(plugin + "." + method + " did not answer");
    }

    /** Sends a call without waiting; returns its callback id. */
    public static String send(MainActivity activity, String plugin, String method, String options) {
        String id = String.valueOf(nextCallbackId++);
        MessageHandler handler = (MessageHandler) webView(activity).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Everything that the native side has sent so far to the page's callback id. */
    public static List<JSONObject> answers(MainActivity activity, String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> got = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : webView(activity).scripts) {
            if (!script.startsWith(prefix)) continue;
            JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            if (id.equals(message.optString("callbackId"))) got.add(message);
        }
        return got;
    }
}
