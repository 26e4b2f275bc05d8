/*
 * Holds the scope strings that callers pass to loginWithScopes.
 */
package ro.calmero.auth

class EmagAuthScope {

    companion object {

        const val OpenId = "openid"

        const val UserInfo = "user:info"

        const val UserSubscription = "user:subscription"
    }
}
