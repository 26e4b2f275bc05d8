package ro.calmero.auth.internal.helper

import android.annotation.SuppressLint
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri

import ro.calmero.auth.AuthErrorCode
import ro.calmero.auth.AuthSettings
import ro.calmero.auth.EmagLoginCallback

// UserDeclined is reported when no result code came back, UnknownError when the flow was cancelled without an error code
@SuppressLint("WrongConstant")
internal fun deliveryParsedResponse(resultCode: Int, data: Intent?, callback: EmagLoginCallback, settings: AuthSettings) {
    // Result codes other than OK and CANCELED deliver no callback at all.
    when (resultCode) {
        RESULT_OK -> {
            val result = data?.getStringExtra(keyResultCode)
            // An empty string is rejected like a missing extra.
            if (result.isNullOrEmpty()) {
                "Invalid result code, error = 201".log(settings)
                callback.onError(AuthErrorCode.UserDeclined)
            } else {
                "Valid result code = $result".log(settings)
                callback.onCompleted(result)
            }
        }
        RESULT_CANCELED -> {
            // UnknownError covers both a missing extra and a null intent.
            val error = data?.getIntExtra(keyErrorCode, AuthErrorCode.UnknownError) ?: AuthErrorCode.UnknownError
            "Invalid result code, error = $error".log(settings)
            callback.onError(error)
        }
    }
}

/**
 * Null when the URL has no "code" parameter.
 */
internal fun String.getCodeFrom() = Uri.parse(this).getQueryParameter("code")
