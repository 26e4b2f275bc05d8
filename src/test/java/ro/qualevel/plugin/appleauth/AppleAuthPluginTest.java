/*
 * Checks the Apple sign-in plugin's bridge replies, and that its web view client claims only
 * navigations to the redirect URI.
 */
package ro.qualevel.plugin.appleauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.qualevel.app.Page;

@RunWith(RobolectricTestRunner.class)
public class AppleAuthPluginTest {
    @Test
    public void answersLoginAndReadyAndRefusesOtherActions() throws Exception {
        Page page = new Page();
        page.exec("AppleAuthPlugin", "loginWithScopes", "cb1", "[[\"email\"]]");
        page.exec("AppleAuthPlugin", "ready", "cb2", "[]");
        // Replies pile up in order: login answers success with an empty string, ready answers OK,
        // and logout fails with status 7, invalid action.
        assertEquals(List.of("S01 cb1 s", "S01 cb2 sOK", "F07 cb3 sInvalid action"),
                page.exec("AppleAuthPlugin", "logout", "cb3", "[]"));
    }

    @Test
    public void webViewClientInterceptsOnlyTheRedirect() {
        AppleSignInWebViewClient client = new AppleSignInWebViewClient();
        WebView view = new WebView(new Page().activity);
        // The redirect is recognised even with a query attached, while any other page loads
        // normally.
        String redirect = Constants.REDIRECT_URI + "?success=true", page = "https://appleid.example/auth/next";
        assertTrue(client.shouldOverrideUrlLoading(view, redirect));
        // The string overload and the WebResourceRequest overload must give the same answer.
        assertTrue(client.shouldOverrideUrlLoading(view, Page.navigation(redirect)));
        assertFalse(client.shouldOverrideUrlLoading(view, page));
        assertFalse(client.shouldOverrideUrlLoading(view, Page.navigation(page)));
    }
}
