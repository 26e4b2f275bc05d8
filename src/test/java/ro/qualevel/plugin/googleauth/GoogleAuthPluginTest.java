/*
 * Runs the Google sign-in plugin through Page. loginWithScopes starts GoogleAuthActivity for
 * result; that activity starts a sign-in screen with the server client id and scopes, and the
 * answer flows back to the page. The tests play either the sign-in screen's answer or the user
 * leaving, then check the final reply, kept on the callback as S11 or F19.
 */
package ro.qualevel.plugin.googleauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import ro.qualevel.app.Page;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthPluginTest {
    /**
     * Logs in from the page with two scopes; the user acts in GoogleAuthActivity. Returns what the
     * page got.
     */
    private static List<String> login(Consumer<GoogleAuthActivity> user) throws Exception {
        Page page = new Page();
        // The second config argument is the server client id that the sign-in request carries;
        // these tests do not look at the first.
        page.exec("GoogleAuthPlugin", "config", "cfg", "[\"unused\",\"client-1\"]");
        page.exec("GoogleAuthPlugin", "loginWithScopes", "login", "[[\"email\",\"profile\"]]");
        IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        // Resolving the intent proves it targets GoogleAuthActivity as the app declares it.
        assertEquals(GoogleAuthPlugin.RC_GOOGLE_SIGN_IN, started.requestCode);
        assertEquals(GoogleAuthActivity.class.getName(),
                page.activity.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);

        GoogleAuthActivity auth = Robolectric.buildActivity(GoogleAuthActivity.class, new Intent(started.intent)).setup().get();
        user.accept(auth);
        // Whatever the user did, the activity must finish so its result can be returned.
        assertTrue(auth.isFinishing());

        // The auth activity's result goes back to the page activity under the original request,
        // and from there to the plugin.
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        return page.messages();
    }

    /** The sign-in screen, played here, checks what it was asked for and gives the answer. */
    private static Consumer<GoogleAuthActivity> signInAnswers(int resultCode, Intent answer) {
        return auth -> {
            IntentForResult signIn = shadowOf(auth).getNextStartedActivityForResult();
            assertEquals("client-1", signIn.intent.getStringExtra("serverClientId"));
            assertEquals(List.of("email", "profile"), signIn.intent.getStringArrayListExtra("scopes"));
            // The answer returns to GoogleAuthActivity as the result of its own sign-in request.
            shadowOf(auth).receiveResult(signIn.intent, resultCode, answer);
        };
    }

    @Test
    public void signedInAnswerGivesThePageTheServerAuthCode() throws Exception {
        List<String> messages = login(signInAnswers(Activity.RESULT_OK, new Intent().putExtra("serverAuthCode", "code-7")));
        // A successful answer hands on serverAuthCode as a string.
        assertEquals("S11 login scode-7", messages.get(messages.size() - 1));
    }

    @Test
    public void failedAnswerGivesThePageTheStatusCode() throws Exception {
        List<String> messages = login(signInAnswers(Activity.RESULT_CANCELED, new Intent().putExtra("statusCode", 7)));
        // A failed answer passes its statusCode through as a number.
        assertEquals("F19 login n7", messages.get(messages.size() - 1));
    }

    @Test
    public void leavingBeforeAnAnswerGivesThePageAnError() throws Exception {
        List<String> messages = login(GoogleAuthActivity::onBackPressed);
        // Leaving before any answer reports 0.
        assertEquals("F19 login n0", messages.get(messages.size() - 1));
    }
}
