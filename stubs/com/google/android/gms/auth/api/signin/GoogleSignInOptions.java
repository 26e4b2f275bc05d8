// Stand-in for Google Play services' sign-in API (a sign-in service that can't be had here): what a
// sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptions {
    /**
     * Here the default carries no scopes and no server client id, unlike Play services' default,
     * which asks for the user's ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, new ArrayList<>());

    final String serverClientId;
    final List<Scope> scopes;

    private GoogleSignInOptions(String serverClientId, List<Scope> scopes) {
        this.serverClientId = serverClientId;
        this.scopes = scopes;
    }

    public static final class Builder {
        private String serverClientId;
        private final List<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            this.serverClientId = options.serverClientId;
            this.scopes = new ArrayList<>(options.scopes);
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, new ArrayList<>(scopes));
        }
    }
}
