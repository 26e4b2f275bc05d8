/*
 * Runs the login plugin through Page together with the login library. The page configures a client
 * id and country, then starts a login. The plugin launches EmagAuthActivity for result, and that
 * activity in turn starts the shop app or, when that cannot start, the library's web view login.
 * Each test then plays the activity lifecycle Android runs as the login screen closes, and checks
 * the final reply the page gets, whose callback stays kept (S11 or F19).
 */
package ro.qualevel.plugin.emagauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import ro.calmero.auth.internal.WebviewLoginActivity;
import ro.qualevel.app.Page;
import ro.qualevel.app.R;

@RunWith(RobolectricTestRunner.class)
public class EmagAuthPluginTest {
    /** Logs in from the page with two scopes; the library starts its login screen. */
    private static ActivityController<EmagAuthActivity> startLogin(Page page) throws Exception {
        // Config takes the client id and an upper-case country code, and it must answer OK before
        // login.
        assertTrue(page.exec("EmagAuthPlugin", "config", "cfg", "[\"client-9\",\"RO\"]").contains("S01 cfg sOK"));
        page.exec("EmagAuthPlugin", "loginWithScopes", "login", "[[\"openid\",\"user:info\"]]");
        IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        // The copied intent starts EmagAuthActivity, which at once starts the next screen; pause
        // and stop put it in the background, as that screen would.
        return Robolectric.buildActivity(EmagAuthActivity.class, new Intent(started.intent)).setup().pause().stop();
    }

    /** The login screen closes: Android starts the activity again, then hands it the result. */
    private static void returnTo(ActivityController<EmagAuthActivity> emag, IntentForResult screen, int resultCode, Intent data) {
        // Restart comes before the result is received, matching Android's order when a covered
        // activity comes back.
        emag.restart();
        shadowOf(emag.get()).receiveResult(screen.intent, resultCode, data);
        // Having delivered the answer, the activity starts no further screen and finishes.
        assertNull(shadowOf(emag.get()).getNextStartedActivityForResult());
        assertTrue(emag.get().isFinishing());
    }

    /**
     * Logs in with no shop app installed, so the library falls back on its web view login; the
     * user acts there. Returns what the page got.
     */
    private static List<String> webLogin(Consumer<WebviewLoginActivity> user) throws Exception {
        // With activity checks on, Robolectric refuses intents that no activity resolves, so the
        // shop-app intent cannot start and the library turns to the web view.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Page page = new Page();
        ActivityController<EmagAuthActivity> emag = startLogin(page);

        IntentForResult web = shadowOf(emag.get()).getNextStartedActivityForResult();
        // 1779 is the same request code that EmagAuthenticatorTest treats as a login result.
        assertEquals(1779, web.requestCode);
        WebviewLoginActivity login = Robolectric.buildActivity(WebviewLoginActivity.class, new Intent(web.intent)).setup().get();
        WebView view = login.findViewById(R.id.webviewLogin);
        // The authorize URL is built from the RO host, the space-joined scopes encoded as
        // openid%20user%3Ainfo, the client id and the encoded callback URI.
        assertEquals("https://auth.shop-ro.example/user/authorize?response_type=code&approval_prompt=auto"
                        + "&scope=openid%20user%3Ainfo&client_id=client-9"
                        + "&redirect_uri=https%3A%2F%2Fauth.example%2Fandroid-sdk%2Fcallback",
                shadowOf(view).getLastLoadedUrl());
        user.accept(login);
        assertTrue(login.isFinishing());

        // The web screen's own result code and intent are handed back, and EmagAuthActivity must
        // then finish with RESULT_OK itself.
        returnTo(emag, web, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(emag.get()).getResultCode());
        return page.messages();
    }

    @Test
    public void webLoginRedirectGivesThePageTheCode() throws Exception {
        List<String> messages = webLogin(login -> {
            WebView view = login.findViewById(R.id.webviewLogin);
            // Intercepting the callback URL ends the web login and passes on its code parameter.
            shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                    Page.navigation("https://auth.example/android-sdk/callback?code=abc&state=1"));
        });
        // The reply is a success with the callback kept (S11) and the string abc.
        assertEquals("S11 login sabc", messages.get(messages.size() - 1));
    }

    @Test
    public void webLoginCancelledWithBackGivesThePageError200() throws Exception {
        // Back on the web screen counts as a cancel, reported as the number 200.
        List<String> messages = webLogin(WebviewLoginActivity::onBackPressed);
        assertEquals("F19 login n200", messages.get(messages.size() - 1));
    }

    @Test
    public void shopAppCancelledWithoutAnAnswerGivesThePageError502() throws Exception {
        // Without activity checks, the shop-app intent is recorded as started, so the shop-app
        // path is taken.
        Page page = new Page();
        ActivityController<EmagAuthActivity> emag = startLogin(page);
        IntentForResult app = shadowOf(emag.get()).getNextStartedActivityForResult();
        assertEquals("shop-auth://login", app.intent.getDataString());
        // A cancel with no data intent gives 502, the same code the library reports when called
        // directly.
        returnTo(emag, app, Activity.RESULT_CANCELED, null);
        List<String> messages = page.messages();
        assertEquals("F19 login n502", messages.get(messages.size() - 1));
    }

    @Test
    public void configWithAnUnknownCountryAnswersTheError() throws Exception {
        List<String> messages = new Page().exec("EmagAuthPlugin", "config", "cfg", "[\"client-9\",\"XX\"]");
        // The unknown code XX fails config with status 9 and this exact text, and it is the only
        // message.
        assertEquals(List.of("F09 cfg sUnkown country code. Must be one of {RO, HU, BG}"), messages);
    }
}
