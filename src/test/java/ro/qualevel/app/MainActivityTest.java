/*
 * Checks that starting MainActivity through Page yields a web view and a plugin manager that maps
 * each of four service names to its plugin class.
 */
package ro.qualevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.qualevel.plugin.OpenTokPlugin;
import ro.qualevel.plugin.appleauth.AppleAuthPlugin;
import ro.qualevel.plugin.emagauth.EmagAuthPlugin;
import ro.qualevel.plugin.googleauth.GoogleAuthPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndLoadsTheFourPluginsFromConfig() {
        Page page = new Page();
        assertNotNull(page.webView);
        PluginManager plugins = page.plugins();
        // Classes are compared with equals, so each name must resolve to exactly that class, not a
        // subclass.
        assertEquals(OpenTokPlugin.class, plugins.getPlugin("OpenTokPlugin").getClass());
        assertEquals(AppleAuthPlugin.class, plugins.getPlugin("AppleAuthPlugin").getClass());
        assertEquals(EmagAuthPlugin.class, plugins.getPlugin("EmagAuthPlugin").getClass());
        assertEquals(GoogleAuthPlugin.class, plugins.getPlugin("GoogleAuthPlugin").getClass());
    }
}
