/*
 * Reads the app id from manifest metadata, builds the browser authorization URL, fans one login
 * result out to several callbacks, and logs only in debug mode.
 */
package ro.calmero.auth.internal.helper

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

import ro.calmero.auth.AuthErrorCode
import ro.calmero.auth.AuthSettings
import ro.calmero.auth.Country
import ro.calmero.auth.EmagAuthenticator
import ro.calmero.auth.EmagLoginCallback

internal fun Context.getAppId(): String {
    val metaData = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
    val appId = metaData?.getString(keyMetaAppId) ?: ""
    // A missing metadata bundle and a missing key both become an empty string, so either case
    // throws IllegalArgumentException.
    require(appId.isNotEmpty()) { "App id invalid" }
    return appId
}

internal fun getWebAuthUrl(appId: String?, scopes: Array<out String>, country: Country): String {
    val baseUrl = String.format(baseUrl, country.url)
    return Uri.parse(baseUrl).buildUpon()
        .appendQueryParameter(queryKeyScope, scopes.joinToString(separator = " "))
        .appendQueryParameter(queryKeyAppId, appId)
        .appendQueryParameter(queryKeyRedirect, redirectUrl)
        .build()
        .toString()
}

/**
 * Each access builds a new callback that forwards to every member of the set at call time, in the
 * set's iteration order.
 */
internal val Set<EmagLoginCallback>.wrapper: EmagLoginCallback
    get() = object : EmagLoginCallback {
        override fun onCompleted(authToken: String) {
            this@wrapper.forEach { callback -> callback.onCompleted(authToken) }
        }

        override fun onError(@AuthErrorCode errorCode: Int) {
            this@wrapper.forEach { callback -> callback.onError(errorCode) }
        }
    }

internal fun String.log(settings: AuthSettings) {
    if (!settings.debugMode) return

    try {
        Log.d(EmagAuthenticator.logTag, this)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
