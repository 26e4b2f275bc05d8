/*
 * Groups the integer error codes passed to EmagLoginCallback.onError, and marks such parameters as
 * a runtime-retained annotation.
 */
package ro.calmero.auth

@Retention(AnnotationRetention.RUNTIME)
annotation class AuthErrorCode {
    companion object {
        const val InvalidInputData = 100

        const val UserCancelled = 200

        const val UserDeclined = 201

        const val InternalError = 500

        const val InternalServerError = 501

        const val UnknownError = 502
    }
}
