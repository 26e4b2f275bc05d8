package ro.qualevel.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
    private final List<String> received = new ArrayList<>();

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

    /** Calls a plugin's action, as cordova.exec does, and returns all that the page got since it opened. */
    public List<String> exec(String service, String action, String callbackId, String args) throws Exception {
        decode(api.exec(secret, service, action, callbackId, args));
        return messages();
    }

    /** All that the page got so far, once the main looper has run: one message an entry. */
    public List<String> messages() throws Exception {
        shadowOf(getMainLooper()).idle();
        decode(api.retrieveJsMessages(secret, false));
        return received;
    }

    /** The queue's encoding: each message comes after its length and a space. */
    private void decode(String queue) {
        for (int at = 0; queue != null && at < queue.length() && queue.charAt(at) != '*'; ) {
            int space = queue.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(queue.substring(at, space));
            received.add(queue.substring(space + 1, end));
            at = end;
        }
    }

    /** A main-frame GET navigation to the url, as a web view hands it to its client. */
    public static WebResourceRequest navigation(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
