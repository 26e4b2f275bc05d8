package ro.qualevel.plugin.emagauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class EmagAuthActivity extends Activity {

    private static final String ACTIVITY_NAME = "EmagAuthActivity";

    /**
     * Cleared when the login starts. onStart runs again, before the result, when the login screen
     * returns, and this stops it from starting a second login.
     */
    private boolean firstTime = true;

    @Override
    public void onStart() {
        super.onStart();

        Log.i(ACTIVITY_NAME, "onStart:"+firstTime);

        if (firstTime) {
            firstTime = false;
            // Without extras, onStart starts no login.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String scopes = extras.getString("scopes");
                EmagAuthPlugin.emagAuthenticator.loginWithScopes(this, scopes);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        firstTime = false;

        Log.i(ACTIVITY_NAME, "onActivityResult:"+requestCode + "," + resultCode + "," + (data != null && data.getData() != null ? "" + data.getData().toString() : ""));

        EmagAuthPlugin.emagAuthenticator.onActivityResult(requestCode, resultCode, data);

        // Finishes for any 1776 or 1779 result. Other results leave the activity open.
        if (requestCode == 1776 || requestCode == 1779) {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

}
