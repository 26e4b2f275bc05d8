// Stand-in for Google Play services' sign-in API (a sign-in service that can't be had here). The
// sign-in screen answers with an Intent that carries "serverAuthCode" on success, or "statusCode"
// on failure.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** Status code of a sign-in that was cancelled, or that gave no answer. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String serverAuthCode = data == null ? null : data.getStringExtra("serverAuthCode");
        if (serverAuthCode != null) return new Task<>(new GoogleSignInAccount(serverAuthCode), null);
        int statusCode = data == null ? SIGN_IN_CANCELLED : data.getIntExtra("statusCode", SIGN_IN_CANCELLED);
        return new Task<>(null, new ApiException(statusCode));
    }
}
