package ro.qualevel.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the web page's part the way cordova.js does: it calls plugins through the host's bridge
 * and collects what the host sends back to the page.
 */
public class Page {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final SystemWebView webView = findWebView(activity.findViewById(android.R.id.content));
    private final ExposedJsApi api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    private final int secret;
    private final StringBuilder received = new StringBuilder();

    public Page() {
        JsPromptResult result = new JsPromptResult(done -> { });
        webView.getWebChromeClient().onJsPrompt(webView, shadowOf(webView).getLastLoadedUrl(), "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
    }

    private static SystemWebView findWebView(View view) {
        if (view instanceof SystemWebView) return (SystemWebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SystemWebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public PluginManager plugins() {
        return webView.getCordovaWebView().getPluginManager();
    }

    /** Calls a plugin's action, as cordova.exec does, and returns all that the page got since. */
    public String exec(String service, String action, String callbackId, String args) throws Exception {
        String answer = api.exec(secret, service, action, callbackId, args);
        if (answer != null) received.append(answer);
        return messages();
    }

    /** All that the page got so far, once the main looper has run. */
    public String messages() throws Exception {
        shadowOf(getMainLooper()).idle();
        String later = api.retrieveJsMessages(secret, false);
        if (later != null) received.append(later);
        return received.toString();
    }
}
