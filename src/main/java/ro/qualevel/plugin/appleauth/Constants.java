/*
 * Holds the redirect URL prefix that the sign-in web view intercepts.
 */
package ro.qualevel.plugin.appleauth;

public class Constants {
    public static final String REDIRECT_URI = "https://app.sample-host.example/api/apple/login";
}
