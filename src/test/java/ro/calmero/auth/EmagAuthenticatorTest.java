/*
 * Exercises the login library directly under Robolectric, without going through the Cordova
 * bridge. An authenticator is built from settings and callbacks are registered on it. A login then
 * starts another activity for result, and whatever comes back through onActivityResult becomes one
 * callback per result: a token through onCompleted or a number through onError. Results records
 * both as strings in arrival order, so each test compares a single list. The last test checks how
 * settings choose a country.
 */
package ro.calmero.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmagAuthenticatorTest {
    /** Writes down what the library reports. */
    private static class Results implements EmagLoginCallback {
        final List<String> got = new ArrayList<>();

        @Override
        public void onCompleted(String authToken) {
            got.add(authToken);
        }

        @Override
        public void onError(int errorCode) {
            // Error codes are kept as decimal text, so 501 is recorded as "501" in the same list
            // as tokens.
            got.add(String.valueOf(errorCode));
        }
    }

    /** A host fragment forwards its results to the authenticator, as the library asks. */
    public static class HostFragment extends Fragment {
        /**
         * Set by the test before the fragment is attached; if it were left null, any forwarded
         * result would throw a NullPointerException.
         */
        EmagAuthenticator authenticator;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            authenticator.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void fragmentLoginStartsTheShopAppAndDeliversItsCodeOnce() {
        EmagAuthenticator authenticator = EmagAuthenticator.create(new AuthSettings.Builder().withAppId("app-3").withCountryCode("hu").build());
        Results results = new Results();
        authenticator.registerCallback(results);
        // A second registration of the same callback returns false, and the single delivery
        // checked below shows it was not added twice.
        assertFalse(authenticator.registerCallback(results));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HostFragment fragment = new HostFragment();
        fragment.authenticator = authenticator;
        // commitNow attaches the fragment at once, so it already has an activity when the login
        // starts from it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "host").commitNow();

        // Because the login starts from the fragment, its result is routed back through the
        // fragment's onActivityResult, which HostFragment forwards.
        authenticator.loginWithScopes(fragment, EmagAuthScope.OpenId, EmagAuthScope.UserInfo);
        Intent shopApp = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("shop-auth://login", shopApp.getDataString());
        assertEquals("app-3", shopApp.getStringExtra("app_id"));
        // Scopes travel in the order given, each under its wire name: OpenId as "openid" and
        // UserInfo as "user:info".
        assertArrayEquals(new String[]{"openid", "user:info"}, shopApp.getStringArrayExtra("auth_scope"));

        // The shop app answers OK with result_code "c1", and that code reaches the callback
        // exactly once.
        shadowOf(activity).receiveResult(shopApp, Activity.RESULT_OK, new Intent().putExtra("result_code", "c1"));
        assertEquals(List.of("c1"), results.got);
    }

    @Test
    public void noScopesOrNoAppIdIsInvalidInput() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Results results = new Results();
        EmagAuthenticator withAppId = EmagAuthenticator.create(new AuthSettings.Builder().withAppId("app-3").build());
        withAppId.registerCallback(results);
        // An empty scope list is reported as error 100.
        withAppId.loginWithScopes(activity);
        EmagAuthenticator withoutAppId = EmagAuthenticator.create();
        withoutAppId.registerCallback(results);
        // Scopes without an appId also give 100, since create() with no settings has none; both
        // authenticators feed the same Results.
        withoutAppId.loginWithScopes(activity, EmagAuthScope.OpenId);
        assertEquals(List.of("100", "100"), results.got);
    }

    @Test
    public void resultsAreParsedAndOnlyLoginRequestsCount() {
        EmagAuthenticator authenticator = EmagAuthenticator.create();
        Results results = new Results();
        Results removed = new Results();
        authenticator.registerCallback(results);
        authenticator.registerCallback(removed);
        authenticator.removeCallback(removed);
        // Request codes 1779 and 1776 both count as login results. OK with an empty result_code
        // gives 201, a cancel carrying error_code 501 passes 501 through, and a cancel with no
        // intent gives 502.
        authenticator.onActivityResult(1779, Activity.RESULT_OK, new Intent().putExtra("result_code", ""));
        authenticator.onActivityResult(1779, Activity.RESULT_CANCELED, new Intent().putExtra("error_code", 501));
        authenticator.onActivityResult(1779, Activity.RESULT_CANCELED, null);
        // OK with no intent on 1776 also gives 201, while request code 42 is ignored, so "c1"
        // never appears.
        authenticator.onActivityResult(1776, Activity.RESULT_OK, null);
        authenticator.onActivityResult(42, Activity.RESULT_OK, new Intent().putExtra("result_code", "c1"));
        assertEquals(List.of("201", "501", "502", "201"), results.got);
        // removeCallback takes effect before any result arrives, so the removed recorder stays
        // empty.
        assertEquals(List.of(), removed.got);
    }

    @Test
    public void settingsDefaultToRomaniaAndRejectUnknownCountries() {
        // The Kotlin builder takes a lambda that must return Unit; the supplier returns upper-case
        // "HU", which still maps to Hungary.
        assertEquals(Country.Hungary, AuthSettingsKt.authSettings(s -> {
            s.countryCode(() -> "HU");
            return Unit.INSTANCE;
        }).getCountry());
        // With no country set, build() falls back to Romania.
        assertEquals(Country.Romania, new AuthSettings.Builder().build().getCountry());
        AuthSettings.Builder builder = new AuthSettings.Builder().withCountry(Country.Bulgaria);
        // An unknown code throws IllegalArgumentException and leaves the earlier choice of
        // Bulgaria in place.
        assertThrows(IllegalArgumentException.class, () -> builder.withCountryCode("xx"));
        assertEquals(Country.Bulgaria, builder.build().getCountry());
    }
}
