package ro.calmero.auth

/**
 * onError can fire from inside loginWithScopes itself, before any screen opens, when the input is
 * rejected.
 */
interface EmagLoginCallback {

    /**
     * Called to indicate that a login attempt has finished successfully
     *
     * @param authToken Token received when the login succeeded
     */
    fun onCompleted(authToken: String)

    /**
     * Called to indicate that a login attempt has failed
     *
     * @param errorCode One of the [AuthErrorCode] values describing the failure
     */
    fun onError(@AuthErrorCode errorCode: Int)
}
