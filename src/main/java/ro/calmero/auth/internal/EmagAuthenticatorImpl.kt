/*
 * Implements the authenticator: both loginWithScopes overloads wrap their host in a
 * FragmentActivityWrapper and pass it to beginLogin, which resolves the app ID, checks the scopes
 * and calls launchAuthFlow. That method first tries an ACTION_VIEW intent for the native app deep
 * link and, when no activity handles it, starts WebviewLoginActivity instead, each with its own
 * request code. The host must forward its onActivityResult here, where only those two request
 * codes are parsed and the outcome is delivered to the registered callbacks through the wrapper of
 * the callback set.
 */
package ro.calmero.auth.internal

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import ro.calmero.auth.AuthErrorCode
import ro.calmero.auth.AuthSettings
import ro.calmero.auth.EmagAuthenticator
import ro.calmero.auth.EmagLoginCallback
import ro.calmero.auth.internal.helper.FragmentActivityWrapper
import ro.calmero.auth.internal.helper.appAuthDeeplink
import ro.calmero.auth.internal.helper.deliveryParsedResponse
import ro.calmero.auth.internal.helper.getAppId
import ro.calmero.auth.internal.helper.getWebAuthUrl
import ro.calmero.auth.internal.helper.keyAppId
import ro.calmero.auth.internal.helper.keyAuthScope
import ro.calmero.auth.internal.helper.requestCodeLoginApp
import ro.calmero.auth.internal.helper.requestCodeLoginWeb
import ro.calmero.auth.internal.helper.wrapper
import ro.calmero.auth.internal.helper.log

class EmagAuthenticatorImpl(val settings: AuthSettings) : EmagAuthenticator {

    /**
     * A set, so registering the same callback twice keeps one entry; registerCallback and
     * removeCallback return the set's add and remove results.
     */
    private val loginCallbacks = mutableSetOf<EmagLoginCallback>()

    init {
        "Shop auth initialised with DEBUG mode on".log(settings)
        "Country login set to: ${this.settings.country}".log(settings)
    }

    private fun beginLogin(activityWrapper: FragmentActivityWrapper, scopes: Array<out String>) {
        "Login flow started".log(settings)

        try {
            // An explicit appId in settings wins; otherwise the ID is read from the host's
            // context.
            val appId = settings.appId ?: activityWrapper.context.getAppId()
            if (scopes.isEmpty()) throw IllegalArgumentException("Cannot login without at least one scope")

            "App id = $appId".log(settings)
            "Scopes = ${scopes.joinToString(", ")}".log(settings)

            launchAuthFlow(activityWrapper, appId, scopes)
        } catch (e: Exception) {
            // Any exception in this block, including one that escapes launchAuthFlow, is reported
            // as InvalidInputData rather than propagated.
            loginCallbacks.wrapper.onError(AuthErrorCode.InvalidInputData)
            "Login flow cancelled with error code ${AuthErrorCode.InvalidInputData}".log(settings)
        }
    }

    override fun loginWithScopes(fragment: Fragment, vararg scopes: String) {

        beginLogin(FragmentActivityWrapper(null, fragment), scopes)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result from the native app (1776) or from the webview fallback (1779)
        if (requestCode == requestCodeLoginApp || requestCode == requestCodeLoginWeb) {
            "Login result received, parsing data".log(settings)
            // data can be null here, as when the login is cancelled without an intent.
            deliveryParsedResponse(resultCode, data, loginCallbacks.wrapper, settings)
        }
    }

    override fun registerCallback(callback: EmagLoginCallback) = loginCallbacks.add(callback)

    override fun removeCallback(callback: EmagLoginCallback) = loginCallbacks.remove(callback)

    override fun loginWithScopes(activity: Activity, vararg scopes: String) {

        beginLogin(FragmentActivityWrapper(activity, null), scopes)
    }

    private fun launchAuthFlow(
        activityWrapper: FragmentActivityWrapper,
        appId: String?,
        scopes: Array<out String>
    ) {
        try {
            val serviceIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse(appAuthDeeplink))
            serviceIntent.putExtra(keyAppId, appId)
            serviceIntent.putExtra(keyAuthScope, scopes)
            // Throws ActivityNotFoundException when no installed app handles the deep link, which
            // triggers the webview fallback below.
            activityWrapper.startActivityForResult(serviceIntent, requestCodeLoginApp)
            "Native app login request valid. Waiting for result".log(settings)
        } catch (e: ActivityNotFoundException) {
            "Could not start native app login. Fallback on webview".log(settings)

            with (activityWrapper){
                // The fallback puts the scopes and country into a web URL, passes the settings as
                // an extra and uses the web request code.
                startActivityForResult(
                    WebviewLoginActivity.getStartIntent(context, getWebAuthUrl(appId, scopes, settings.country), settings),
                    requestCodeLoginWeb
                )
            }
        }
    }
}
