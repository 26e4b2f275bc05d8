/*
 * Runs Google sign-in for JavaScript in two steps. 'config' starts an options builder that
 * requests a server auth code for the given client ID. 'loginWithScopes' adds the requested
 * scopes, publishes the built options in a static field and launches the sign-in activity. That
 * activity reads those options, and its result comes back to onActivityResult, which answers the
 * stored callback context with the auth code or an error code, so config must run before the first
 * login.
 */
package ro.qualevel.plugin.googleauth;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class GoogleAuthPlugin extends CordovaPlugin {
    private static final String PLUGIN_NAME = "GoogleAuthPlugin";

    public static final int RC_GOOGLE_SIGN_IN = 4309;

    /**
     * Read by the sign-in activity when it starts, and rebuilt on every loginWithScopes call.
     */
    public static GoogleSignInOptions gso = null;

    /**
     * Kept across logins, so scopes added by one loginWithScopes call stay on the builder until
     * config creates a new one.
     */
    private GoogleSignInOptions.Builder gsoBuilder = null;

    private CallbackContext callbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean successful = true;
        switch (action) {
            case "config":
                // Only the second argument is read, because the client ID is at index 1.
                String clientId = args.getString(1);
                gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestServerAuthCode(clientId);
                callbackContext.success();
                break;
            case "loginWithScopes":
                this.callbackContext = callbackContext;

                JSONArray scopes = args.getJSONArray(0);
                for (int i = 0; i < scopes.length(); i++) {
                    gsoBuilder = gsoBuilder.requestScopes(new Scope(scopes.getString(i)));
                }

                gso = gsoBuilder.build();

                Intent intent = new Intent("ro.qualevel.plugin.googleauth.GoogleAuthActivity");

                // 4309 identifies this plugin's request, while the activity uses its own code,
                // 9304, for the inner sign-in screen.
                cordova.startActivityForResult(this, intent, RC_GOOGLE_SIGN_IN);
                break;
            case "ready":
                callbackContext.success();
                break;
            default:
                successful = false;
        }

        return successful;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i(PLUGIN_NAME, "onActivityResult:" + requestCode + "," + resultCode + "," + (data != null && data.getData() != null ? "" + data.getData().toString() : ""));

        if (requestCode == RC_GOOGLE_SIGN_IN) {
            // GoogleAuthActivity puts serverAuthCode with RESULT_OK and errorCode with
            // RESULT_CANCELED; left before it answered, it gives no data and error code 0. Both
            // replies keep the callback.
            if (resultCode == cordova.getActivity().RESULT_OK) {
                // Relies on the extras that the activity sets together with RESULT_OK.
                String serverAuthCode = data.getExtras().getString("serverAuthCode");

                // Signed in successfully, pass the server auth code to the JavaScript side.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, serverAuthCode);
                pluginResult.setKeepCallback(true); // Keep callback

                callbackContext.sendPluginResult(pluginResult);
                return;
            } else if (resultCode == cordova.getActivity().RESULT_CANCELED) {
                int errorCode = data == null ? 0 : data.getExtras().getInt("errorCode");

                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorCode);
                pluginResult.setKeepCallback(true); // Keep callback

                callbackContext.sendPluginResult(pluginResult);
                return;
            }
        }
        // Other request codes, and result codes other than OK or CANCELED, go to the base handler
        // without any reply to JavaScript.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
