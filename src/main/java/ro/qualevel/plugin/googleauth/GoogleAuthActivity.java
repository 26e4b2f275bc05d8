package ro.qualevel.plugin.googleauth;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Runs the Google sign-in screen. It returns RESULT_OK with the extra serverAuthCode, or
 * RESULT_CANCELED with the extra errorCode.
 */
public class GoogleAuthActivity extends Activity {
    /**
     * Request code between this activity and the sign-in screen. It is separate from
     * GoogleAuthPlugin's 4309.
     */
    public static final int RC_GOOGLE_SIGN_IN = 9304;

    private static final String ACTIVITY_NAME = "GoogleAuthActivity";

    /**
     * Cleared when sign-in starts. onStart runs again, before the result, after the sign-in screen
     * closes, and this stops it from starting sign-in a second time.
     */
    private boolean firstTime = true;

    @Override
    public void onStart() {
        super.onStart();

        Log.i(ACTIVITY_NAME, "onStart:" + firstTime);

        if (firstTime) {
            firstTime = false;
            final GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, GoogleAuthPlugin.gso);
            // Signs out first so the earlier account is cleared before a new sign-in. Sign-in
            // starts whether sign-out completes or is canceled.
            googleSignInClient.signOut()
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Intent signInIntent = googleSignInClient.getSignInIntent();
                            startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
                        }
                    })
                    .addOnCanceledListener(GoogleAuthActivity.this, new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            Log.w(ACTIVITY_NAME, "googleSignInClient.signOut() task was canceled");

                            Intent signInIntent = googleSignInClient.getSignInIntent();
                            startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i(ACTIVITY_NAME, "onActivityResult:" + requestCode + "," + resultCode);

        if (requestCode == RC_GOOGLE_SIGN_IN) {
            firstTime = false;
            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Throws ApiException on failure or cancellation. Its status code goes back as
                // errorCode with RESULT_CANCELED.
                GoogleSignInAccount account = task.getResult(ApiException.class);

                // Signed in successfully, hand the server auth code back to the caller.
                Intent resultData = new Intent();
                resultData.putExtra("serverAuthCode", account.getServerAuthCode());
                setResult(RESULT_OK, resultData);
                finish();

            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                Intent resultData = new Intent();
                resultData.putExtra("errorCode", e.getStatusCode());
                setResult(RESULT_CANCELED, resultData);
                finish();
            }
        }
    }
}
