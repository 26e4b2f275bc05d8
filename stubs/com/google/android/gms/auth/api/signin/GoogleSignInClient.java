// Stand-in for Google Play services' sign-in API (a sign-in service that can't be had here): no
// account is kept on this device, and the sign-in screen is played by whoever answers its intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<Void> signOut() {
        return new Task<>(null, null);
    }

    /** The sign-in screen's intent, carrying the server client id and the scopes asked for. */
    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.scopes) scopes.add(scope.getScopeUri());
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra("serverClientId", options.serverClientId)
                .putStringArrayListExtra("scopes", scopes);
    }
}
