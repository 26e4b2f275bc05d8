/*
 * Drives an external authenticator from JavaScript. 'config' builds the shared authenticator and
 * registers a login callback. 'loginWithScopes' stores the caller's callback context and opens a
 * separate activity that starts the login. The authenticator is static so that activity can reach
 * it and forward results to it, and the callback then sends the code or error code through the
 * stored context, so config must run before any login.
 */
package ro.qualevel.plugin.emagauth;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import ro.calmero.auth.AuthSettings;
import ro.calmero.auth.Country;
import ro.calmero.auth.EmagAuthenticator;
import ro.calmero.auth.EmagLoginCallback;

public class EmagAuthPlugin extends CordovaPlugin {
    private static final String PLUGIN_NAME = "EmagAuthPlugin";

    /**
     * Shared with the login activity, and null until config runs. Each config call replaces it
     * with a new authenticator and a new callback.
     */
    public static EmagAuthenticator emagAuthenticator = null;

    private CordovaInterface cordova;
    private Activity activity;
    /**
     * Set on each loginWithScopes call, and the authenticator callback replies through whichever
     * context was stored last.
     */
    private CallbackContext callbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.cordova = cordova;
        this.activity = cordova.getActivity();
    }

    public void config(String clientId, String countryCode) {
        emagAuthenticator = EmagAuthenticator.create(new AuthSettings(clientId, Country.Companion.fromCountryCode(countryCode), false));
        emagAuthenticator.registerCallback(new EmagLoginCallback() {
            @Override
            public void onCompleted(String code) {
                Log.i(PLUGIN_NAME, "onCompleted:" + code);

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, code);
                // Keeping the callback open lets the same stored context carry more replies, such
                // as the result of a later login.
                pluginResult.setKeepCallback(true); // Keep callback
                callbackContext.sendPluginResult(pluginResult);
            }

            @Override
            public void onError(int errorCode) {
                Log.e(PLUGIN_NAME, "onError:" + Integer.toString(errorCode));

                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, errorCode);
                pluginResult.setKeepCallback(true); // Keep callback
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean successful = true;
        switch (action) {
            case "config":
                // Any exception, including a missing entry in args, is returned as an error
                // carrying its message rather than thrown.
                try {
                    config(args.getString(0), args.getString(1));
                    callbackContext.success();
                } catch (Exception ex) {
                    callbackContext.error(ex.getMessage());
                }
                break;
            case "loginWithScopes":
                this.callbackContext = callbackContext;

                // Scopes arrive as a JSON array and are joined with single spaces, so
                // ["email","profile"] becomes "email profile" for the activity to pass on.
                List<String> scopes = new ArrayList<>();
                JSONArray inputs = args.getJSONArray(0);
                for (int i = 0; i < inputs.length(); i++) {
                    scopes.add(inputs.getString(i));
                }

                Intent intent = new Intent("ro.qualevel.plugin.emagauth.EmagAuthActivity");
                intent.putExtra("scopes", String.join(" ", scopes));

                // Request code 0 goes to this plugin's onActivityResult, which only hands it to
                // the base class, so the login outcome reaches JavaScript through the
                // authenticator callback instead.
                cordova.startActivityForResult(this, intent, 0);

                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true); // Keep callback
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
        super.onActivityResult(requestCode, resultCode, data);
    }
}
