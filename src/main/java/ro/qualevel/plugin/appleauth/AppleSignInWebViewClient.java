package ro.qualevel.plugin.appleauth;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppleSignInWebViewClient extends WebViewClient {
    private AppleAuthPlugin appleAuthPlugin;

    /**
     * Uses the instance held by getInstance, which creates it there on first use.
     */
    public AppleSignInWebViewClient() {
        super();
        appleAuthPlugin = AppleAuthPlugin.getInstance();
    }

    /**
     * This overload is used before API 24. Both overloads return true only for the redirect URI,
     * so the sign-in pages load in the view and the redirect does not.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // detect the redirect back to the Apple login endpoint; only it is intercepted
        if (url.startsWith(Constants.REDIRECT_URI)) {
            Log.i(AppleAuthPlugin.PLUGIN_NAME, "closing dialog");
            if (url.contains("success=")) {

            }
            return true;
        }
        return false;
    }

    /**
     * This overload is used on API 24 and up. It checks the same redirect prefix as the string
     * overload.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // detect the redirect back to the Apple login endpoint; only it is intercepted
        String requestStr = request.getUrl().toString();
        if (requestStr.startsWith(Constants.REDIRECT_URI)) {
            Log.i(AppleAuthPlugin.PLUGIN_NAME, "closing dialog");
            if (requestStr.contains("success=")) {

            }
            return true;
        }
        return false;
    }
}
