package ro.calmero.auth

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import ro.calmero.auth.internal.EmagAuthenticatorImpl

/**
 * The host must forward onActivityResult to this object, or login results never reach the
 * registered callbacks.
 */
interface EmagAuthenticator {

    /**
     * Begins the authentication process via an Activity.
     *
     * @param activity  Depending on what login method is used, activity is required to handle activity scope and to retrieve the result from the login flow.
     * @param scopes    Defined scopes represent the user's credentials available in the login process.
     */
    fun loginWithScopes(activity: Activity, vararg scopes: String)

    /**
     * Begins the authentication process via a Fragment.
     *
     * @param fragment  Depending on what login method is used, fragment is required to handle activity scope and to retrieve the result from the login flow.
     * @param scopes    Defined scopes represent the user's credentials available in the login process.
     */
    fun loginWithScopes(fragment: Fragment, vararg scopes: String)

    /**
     * Handles the result of the login flow and delivers it to the registered callbacks.
     *
     * @param requestCode   The request code the login flow was started with.
     * @param resultCode    The result code returned by the login flow.
     * @param data          The intent holding the data sent once the auth process is complete.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /**
     * Registers a callback to be invoked when the auth process completes.
     * @param callback Callback to register to be invoked
     * @return         true if callback was added, false if it already under registry
     */
    fun registerCallback(callback: EmagLoginCallback): Boolean

    /**
     * Removes an already registered callback from the callback registry.
     * @param callback Callback to be removed
     * @return         true if callback was registered before, false otherwise
     */
    fun removeCallback(callback: EmagLoginCallback): Boolean

    companion object {

        const val logTag = "Shop_AUTH"

        /**
         * Same as create(AuthSettings.default): Romania, no app ID, and no debug logging.
         */
        @JvmStatic
        fun create(): EmagAuthenticator {

            return create(AuthSettings.default)
        }

        /**
         * Each call returns a new instance with its own empty callback set. Callbacks registered
         * on one instance are not called by another.
         */
        @JvmStatic
        fun create(settings: AuthSettings): EmagAuthenticator {

            return EmagAuthenticatorImpl(settings)
        }
    }
}
