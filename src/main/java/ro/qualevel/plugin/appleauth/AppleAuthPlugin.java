/*
 * Answers Cordova calls for Apple sign-in by replying at once: two known actions succeed and any
 * other is refused. A lazily created shared instance gives the sign-in web view client a reference
 * to the plugin.
 */
package ro.qualevel.plugin.appleauth;

import android.app.Dialog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AppleAuthPlugin extends CordovaPlugin {
    public static final String PLUGIN_NAME = "AppleAuthPlugin";
    public static Dialog appleSignInDialog = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean successful = true;
        switch (action) {
            case "loginWithScopes" -> callbackContext.success("");
            case "ready" -> callbackContext.success();
            default -> successful = false;
        }

        return successful;
    }

    private static AppleAuthPlugin appleAuthPlugin = null;
    /**
     * Synchronized so that concurrent first calls create only one instance; every later call
     * returns that same object.
     */
    public static synchronized AppleAuthPlugin getInstance() {
        if (appleAuthPlugin == null) {
            appleAuthPlugin = new AppleAuthPlugin();
        }
        return appleAuthPlugin;
    }
}
