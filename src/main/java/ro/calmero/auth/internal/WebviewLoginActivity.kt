/*
 * Hosts a JavaScript-enabled WebView that loads the login URL passed by getStartIntent and reports
 * the outcome through setResult. When a navigation request contains redirectUrl, the code parsed
 * from that URL is returned with RESULT_OK and the activity finishes. The back button with no page
 * history left, or the action bar Up button, instead returns RESULT_CANCELED with UserCancelled
 * under keyErrorCode. Settings arrive as a serializable extra, fall back to the defaults and are
 * passed to each log call.
 */
package ro.calmero.auth.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ro.calmero.auth.AuthErrorCode
import ro.calmero.auth.AuthSettings
import ro.calmero.auth.R
import ro.calmero.auth.internal.helper.getCodeFrom
import ro.calmero.auth.internal.helper.keyErrorCode
import ro.calmero.auth.internal.helper.keyResultCode
import ro.calmero.auth.internal.helper.log
import ro.calmero.auth.internal.helper.redirectUrl

internal class WebviewLoginActivity: Activity() {

    /**
     * Read once, on first access; a missing extra, or one that is not an AuthSettings, yields
     * AuthSettings.default.
     */
    val settingsLazy: AuthSettings by lazy {
        (intent?.extras?.getSerializable("keySettings") as? AuthSettings)
            ?: AuthSettings.default
    }

    internal fun getAuthSettings(): AuthSettings {

        return settingsLazy
    }

    fun cancelLogin() {
        "Webview login flow cancelled by user".log(getAuthSettings())
        val cancelIntent = Intent()
        cancelIntent.putExtra(keyErrorCode, AuthErrorCode.UserCancelled)
        // Only records the result; the callers still finish the activity themselves.
        setResult(RESULT_CANCELED, cancelIntent)
    }

    override fun onBackPressed() {
        val mWebView = findViewById<WebView>(R.id.webviewLogin)
        // Back first steps through the WebView history, so only back on the first page cancels the
        // login.
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            cancelLogin()
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview_login)

        val mActionBar = actionBar
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_action_close)
            mActionBar.setDisplayHomeAsUpEnabled(true)
            mActionBar.title = null
        }

        val startUrl = intent?.extras?.getString("keyStartUrl") ?: ""

        "Attepting webview login".log(getAuthSettings())
        startUrl.log(getAuthSettings())

        val webView = findViewById<WebView>(R.id.webviewLogin)

        webView.apply {
            settings.javaScriptEnabled = true
            settings.setSupportMultipleWindows(false)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    val requestUrl = request.url.toString()

                    // A substring match, so any URL containing redirectUrl, including one with
                    // query parameters, ends the flow.
                    if (requestUrl.contains(redirectUrl)) {
                        // Get the code from the url, if it exists
                        val parsedResultCode = requestUrl.getCodeFrom()
                        "Webview redirect url detected. Parsing for result code and returning the result".log(
                            getAuthSettings()
                        )
                        val resultIntent = Intent()
                        resultIntent.putExtra(keyResultCode, parsedResultCode)
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    }

                    return super.shouldOverrideUrlLoading(view, request)
                }
            }
        }

        // Clear any previous session cookies before loading the login page
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // The page loads only in the removal callback, after the stored cookies have been cleared.
        CookieManager.getInstance().removeAllCookies { webView.loadUrl(startUrl) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only Up cancels here; other items go to the superclass and skip the finish below.
        when (item.itemId) {
            android.R.id.home ->
                // Respond to the action bar's Up/Home button
                // Cancel the flow and finish
                cancelLogin()

            else -> return super.onOptionsItemSelected(item)
        }
        finish()
        return true
    }

    companion object {
        /**
         * The extra keys set here must match the ones read in settingsLazy and onCreate.
         */
        fun getStartIntent(context: Context, url: String, settings: AuthSettings): Intent {
            val intent = Intent(context, WebviewLoginActivity::class.java)
            intent.putExtra("keyStartUrl", url)
            intent.putExtra("keySettings", settings)
            return intent
        }
    }
}
