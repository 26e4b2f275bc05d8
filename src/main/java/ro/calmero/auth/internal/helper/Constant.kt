/*
 * Keys, request codes and URL parts that the helpers use to read manifest metadata, build the web
 * authorization URL and read result extras.
 */
package ro.calmero.auth.internal.helper

internal const val keyMetaAppId = "ro.calmero.auth.APP_ID"

internal const val requestCodeLoginApp = 1776
internal const val requestCodeLoginWeb = 1779

internal const val keyAppId = "app_id"
internal const val keyAuthScope = "auth_scope"
internal const val keyResultCode = "result_code"
internal const val keyErrorCode = "error_code"


internal const val appAuthDeeplink = "shop-auth://login"
/**
 * The %s is filled with the country host by getWebAuthUrl before the query parameters are
 * appended.
 */
internal const val baseUrl = "https://%s/user/authorize?response_type=code&approval_prompt=auto"

internal const val queryKeyScope = "scope"
internal const val queryKeyAppId = "client_id"
internal const val queryKeyRedirect = "redirect_uri"
internal const val redirectUrl = "https://auth.example/android-sdk/callback"
