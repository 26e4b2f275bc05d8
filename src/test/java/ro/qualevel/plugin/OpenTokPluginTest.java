/*
 * Drives the video-call plugin through Page, which calls actions the way the page's bridge does
 * and collects the Cordova-encoded replies. A test usually grants camera, microphone and
 * phone-state permissions first. It then runs config, initSession and sessionConnect in that order
 * through connected. Next comes publish, which builds the overlay of toolbars, placeholder and
 * video tiles in the activity. Replies are either plugin results such as "S01 cfg sOK" (success,
 * callback not kept, status 1, callback id, string payload) or messages starting with J, built by
 * js, which evaluate a call on the page's OpenTokPlugin object. Several pages joining one room act
 * as separate call participants.
 */
package ro.qualevel.plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.opentok.android.OpentokError;
import com.opentok.android.Session;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.qualevel.app.Page;
import ro.qualevel.app.R;

@RunWith(RobolectricTestRunner.class)
public class OpenTokPluginTest {
    /**
     * A single config object that turns on every piece of the overlay: back button, title "Call",
     * close button, and the audio and video toggles.
     */
    private static final String ALL_BARS = "[{\"backButton\":true,\"title\":\"Call\",\"closeButton\":true,\"audioVideoToggles\":true}]";
    /**
     * The order matters: answerPermissions lines its results up against this array, camera first.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};

    private static void grantAll() {
        // Granted on the application, so permission checks from any Page's activity pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Answers the activity's pending permission request the way Android hands the answer back. */
    private static void answerPermissions(Activity activity, int... results) {
        // These two extras are the names and results Activity reads when a permission request
        // returns. The request code must match the pending request, so the plugin's permission
        // callback fires with results in PERMISSIONS order.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
    }

    /** A page that configured the overlay and connected to the room. */
    private static Page connected(String room, String config) throws Exception {
        Page page = new Page();
        // Config must come before publish so the overlay is built from it; initSession takes the
        // API key and the session id, and sessionConnect takes the token.
        page.exec("OpenTokPlugin", "config", "cfg", config);
        page.exec("OpenTokPlugin", "initSession", "init", "[\"key\",\"" + room + "\"]");
        page.exec("OpenTokPlugin", "sessionConnect", "conn", "[\"token\"]");
        return page;
    }

    private static String js(String call) {
        // J marks a Cordova message that the page evaluates as script rather than as a callback
        // result.
        return "Jjavascript:OpenTokPlugin." + call;
    }

    /** The id the page got for its own published stream. */
    private static String publishedStreamId(Page page) throws Exception {
        // Publishing replies with onPublisherStreamCreatedReceived("id"); splitting on quotes puts
        // the id at index 1, so for ...Received("s1") the result is s1.
        for (String message : page.exec("OpenTokPlugin", "publish", "pub", "[]")) {
            if (message.startsWith(js("onPublisherStreamCreatedReceived("))) return message.split("\"")[1];
        }
        throw new AssertionError("no stream created");
    }

    @Test
    public void configBuildsTheOverlayPerFlags() throws Exception {
        grantAll();
        Page full = connected("config-full", ALL_BARS);
        // messages returns everything received since the page opened, so the config reply is still
        // in the list after connecting.
        assertTrue(full.messages().contains("S01 cfg sOK"));
        full.exec("OpenTokPlugin", "publish", "pub", "[]");
        TextView placeholder = full.activity.findViewById(R.id.placeholder);
        // Until a partner's stream is subscribed, the subscriber area shows this placeholder text.
        assertEquals("WAITING FOR PARTNER", placeholder.getText().toString());
        ViewGroup top = full.activity.findViewById(R.id.topToolbar);
        // The top toolbar holds the back button first, then the title.
        assertTrue(top.getChildAt(0) instanceof ImageButton);
        assertEquals("Call", ((TextView) top.getChildAt(1)).getText().toString());
        // The bottom toolbar holds the audio toggle, the close button and the video toggle, in the
        // child order the other tests click.
        assertEquals(3, ((ViewGroup) full.activity.findViewById(R.id.bottomToolbar)).getChildCount());

        Page closeOnly = connected("config-close", "[{\"backButton\":false,\"title\":\"\",\"closeButton\":true,\"audioVideoToggles\":false}]");
        closeOnly.exec("OpenTokPlugin", "publish", "pub", "[]");
        // With no back button and an empty title, the top toolbar is not created at all, yet the
        // publisher tile still is.
        assertNull(closeOnly.activity.findViewById(R.id.topToolbar));
        assertEquals(1, ((ViewGroup) closeOnly.activity.findViewById(R.id.bottomToolbar)).getChildCount());
        assertNotNull(closeOnly.activity.findViewById(R.id.publisher));

        // A config missing title fails with status 9 and carries the JSONException text.
        List<String> missing = new Page().exec("OpenTokPlugin", "config", "bad", "[{\"backButton\":true}]");
        assertEquals("F09 bad sorg.json.JSONException: No value for title", missing.get(missing.size() - 1));
    }

    @Test
    public void initSessionWaitsForCameraAndMicrophone() throws Exception {
        grantAll();
        Page granted = new Page();
        // With permissions already held, initSession answers OK right away, yet it still asks for
        // all three permissions in PERMISSIONS order.
        assertTrue(granted.exec("OpenTokPlugin", "initSession", "init", "[\"key\",\"now\"]").contains("S01 init sOK"));
        assertEquals(List.of(PERMISSIONS), List.of(shadowOf(granted.activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        Page asked = new Page();
        // While permissions are denied, initSession holds back its reply until the request is
        // answered.
        assertFalse(asked.exec("OpenTokPlugin", "initSession", "init", "[\"key\",\"later\"]").contains("S01 init sOK"));
        grantAll();
        int g = PackageManager.PERMISSION_GRANTED, d = PackageManager.PERMISSION_DENIED;
        answerPermissions(asked.activity, g, g, g);
        // An all-granted answer yields one message per permission kind plus an overall one,
        // followed by the delayed OK.
        assertTrue(asked.messages().containsAll(List.of(js("onCameraRequestPermissionResultReceived(true)"),
                js("onMicrophoneRequestPermissionResultReceived(true)"), js("onRequestPermissionResultReceived(true)"), "S01 init sOK")));
        // A second initSession replaces the session id, as the connect event for "again" below
        // shows.
        asked.exec("OpenTokPlugin", "initSession", "again", "[\"key\",\"again\"]");
        answerPermissions(asked.activity, g, g, g);
        assertTrue(asked.exec("OpenTokPlugin", "sessionConnect", "conn", "[\"token\"]").contains(js("onSessionDidConnectReceived(\"again\")")));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        Page denied = new Page();
        denied.exec("OpenTokPlugin", "initSession", "init", "[\"key\",\"never\"]");
        // With the camera granted but the microphone and phone state denied, the camera reports
        // true, the microphone false, and initSession fails with status 9.
        answerPermissions(denied.activity, g, d, d);
        assertTrue(denied.messages().containsAll(List.of(js("onCameraRequestPermissionResultReceived(true)"),
                js("onMicrophoneRequestPermissionResultReceived(false)"), "F09 init sPermission/s denied.")));
    }

    @Test
    public void twoPagesInOneRoomCallEachOther() throws Exception {
        grantAll();
        // Both pages join the same room; each one is its own participant with its own activity.
        Page a = connected("room", ALL_BARS);
        Page b = connected("room", ALL_BARS);
        assertTrue(a.messages().contains(js("onSessionDidConnectReceived(\"room\")")));
        String stream = publishedStreamId(a);
        // The other page hears of the new stream under the same id the publisher got.
        assertTrue(b.messages().contains(js("onStreamCreatedReceived(\"" + stream + "\")")));

        b.exec("OpenTokPlugin", "subscribe", "sub", "[\"" + stream + "\"]");
        // Subscribing clears the placeholder and puts exactly one view into the subscriber area.
        assertEquals("", ((TextView) b.activity.findViewById(R.id.placeholder)).getText().toString());
        assertEquals(1, ((ViewGroup) b.activity.findViewById(R.id.subscriber)).getChildCount());

        a.exec("OpenTokPlugin", "signalWithType", "sig", "[\"chat\",\"hello\"]");
        // A typed signal reaches the other page with its type and data as two quoted arguments.
        assertTrue(b.messages().contains(js("onReceivedSignalTypeReceived(\"chat\", \"hello\")")));

        ViewGroup bottom = a.activity.findViewById(R.id.bottomToolbar);
        // Child 2 of the bottom toolbar is the video toggle. Turning video off is reported
        // locally, and the subscriber sees it as disabled with reason "publishVideo".
        bottom.getChildAt(2).performClick();
        assertTrue(a.messages().contains(js("onVideoToggleReceived(false)")));
        assertTrue(b.messages().contains(js("onSubscriberVideoDisabledReceived(\"publishVideo\")")));

        // Disconnecting tells the page, removes the overlay and clears the keep-screen-on window
        // flag; the other page sees both the stream and the connection go.
        assertTrue(a.exec("OpenTokPlugin", "disconnect", "bye", "[]").contains(js("onSessionDidDisconnectReceived(\"room\")")));
        assertNull(a.activity.findViewById(R.id.placeholder));
        assertEquals(0, a.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(b.messages().containsAll(List.of(js("onStreamDestroyed(\"" + stream + "\")"), js("onConnectionDestroyedReceived()"))));

        // The same page can join again: a new initSession and sessionConnect, then subscribing to
        // the other page's fresh stream, fills the subscriber area anew.
        a.exec("OpenTokPlugin", "initSession", "init", "[\"key\",\"room\"]");
        a.exec("OpenTokPlugin", "sessionConnect", "conn", "[\"token\"]");
        a.exec("OpenTokPlugin", "subscribe", "sub", "[\"" + publishedStreamId(b) + "\"]");
        assertEquals(1, ((ViewGroup) a.activity.findViewById(R.id.subscriber)).getChildCount());
    }

    @Test
    public void subscribingToAnotherStreamLetsGoOfTheFirst() throws Exception {
        grantAll();
        // Three participants share one room; b subscribes to a and then switches to c.
        Page a = connected("switch", ALL_BARS), b = connected("switch", ALL_BARS), c = connected("switch", ALL_BARS);
        b.exec("OpenTokPlugin", "subscribe", "sub", "[\"" + publishedStreamId(a) + "\"]");
        b.exec("OpenTokPlugin", "subscribe", "sub", "[\"" + publishedStreamId(c) + "\"]");
        ((ViewGroup) a.activity.findViewById(R.id.bottomToolbar)).getChildAt(2).performClick();
        assertTrue(a.messages().contains(js("onVideoToggleReceived(false)")));
        // After the switch, a's video toggle no longer reaches b, so the first subscription was
        // dropped.
        assertFalse(b.messages().contains(js("onSubscriberVideoDisabledReceived(\"publishVideo\")")));
    }

    @Test
    public void controlsDriveThePublisherAndTellThePage() throws Exception {
        grantAll();
        Page page = connected("controls", ALL_BARS);
        page.exec("OpenTokPlugin", "publish", "pub", "[]");
        // Child 0 of the bottom toolbar is the audio toggle; each click flips the publisher's
        // audio and reports the new state.
        ImageButton audio = (ImageButton) ((ViewGroup) page.activity.findViewById(R.id.bottomToolbar)).getChildAt(0);
        audio.performClick();
        assertTrue(page.messages().contains(js("onAudioToggleReceived(false)")));
        // The icon follows the state, so muted shows the audio_off drawable.
        assertEquals(R.drawable.audio_off, shadowOf(audio.getDrawable()).getCreatedFromResId());
        audio.performClick();
        assertTrue(page.messages().contains(js("onAudioToggleReceived(true)")));

        ((ViewGroup) page.activity.findViewById(R.id.topToolbar)).getChildAt(0).performClick();
        ((ViewGroup) page.activity.findViewById(R.id.bottomToolbar)).getChildAt(1).performClick();
        // Top child 0 is the back button and bottom child 1 is the close button; each reports its
        // own event to the page.
        assertTrue(page.messages().containsAll(List.of(js("onBackButtonReceived()"), js("onCloseButtonReceived()"))));

        TelephonyManager telephony = (TelephonyManager) page.activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing phone call disables the audio toggle; idling the main looper lets the
        // call-state change be handled before the check.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(getMainLooper()).idle();
        assertFalse(audio.isEnabled());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(getMainLooper()).idle();
        // The call left the toggle disabled, so it is re-enabled here in order to click it
        // mid-call.
        audio.setEnabled(true);
        audio.performClick(); // unmutes only if the call muted the publisher
        List<String> messages = page.messages();
        assertEquals(js("onAudioToggleReceived(true)"), messages.get(messages.size() - 1));
        // Once the phone is back to idle, the toggle is enabled again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(getMainLooper()).idle();
        assertTrue(audio.isEnabled());
        audio.performClick(); // mutes only if the audio from before the call came back
        // messages() returns the same growing list, so messages.size() here is already the current
        // size and picks the newest message.
        assertEquals(js("onAudioToggleReceived(false)"), page.messages().get(messages.size() - 1));

        // An unknown action fails with status 9 and "Method not found."; the index is taken after
        // the reply is decoded, so it points at that reply.
        assertEquals("F09 x sMethod not found.", page.exec("OpenTokPlugin", "unknown", "x", "[]").get(page.messages().size() - 1));
    }

    @Test
    public void toolbarsHideAfterFiveSecondsAndShowOnTap() throws Exception {
        grantAll();
        Page page = connected("toolbars", ALL_BARS);
        page.exec("OpenTokPlugin", "publish", "pub", "[]");
        View top = page.activity.findViewById(R.id.topToolbar);
        // At 4.9 s the toolbars are still shown; the next 100 ms reach the 5 s mark and both hide.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(View.VISIBLE, top.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, page.activity.findViewById(R.id.bottomToolbar).getVisibility());
        ((View) top.getParent()).performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
    }

    @Test
    public void networkEventsReachThePage() throws Exception {
        // No permissions or session setup are needed, because the listener callbacks are called
        // directly on the plugin taken from the page's plugin manager.
        Page page = new Page();
        OpenTokPlugin plugin = (OpenTokPlugin) page.plugins().getPlugin("OpenTokPlugin");
        Session session = new Session.Builder(page.activity, "key", "net").build();
        plugin.onReconnecting(session);
        plugin.onReconnected(session);
        // Quotes in the error text are escaped in the emitted call, so lost "net" arrives as "lost
        // \"net\"".
        plugin.onError(session, new OpentokError("lost \"net\""));
        // A null subscriber still produces the warning event, and the four events arrive in call
        // order with nothing else received.
        plugin.onVideoDisableWarning(null);
        assertEquals(List.of(js("onReconnectingReceived()"), js("onReconnectedReceived()"),
                js("onErrorReceived(\"lost \\\"net\\\"\")"), js("onSubscriberVideoDisableWarningReceived()")), page.messages());
    }

    @Test
    public void rotationResizesThePublisherTile() throws Exception {
        grantAll();
        // The screen is 360x640 dp in portrait before the page is built.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port");
        Page page = connected("rotation", ALL_BARS);
        page.exec("OpenTokPlugin", "publish", "pub", "[]");
        ViewGroup.LayoutParams portrait = page.activity.findViewById(R.id.publisher).getLayoutParams();
        assertTrue(portrait.height > portrait.width);
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        // configurationChange hands the activity the landscape configuration; the publisher tile
        // must still exist afterwards, with its layout now wider than tall.
        page.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        ViewGroup.LayoutParams landscape = page.activity.findViewById(R.id.publisher).getLayoutParams();
        assertTrue(landscape.width > landscape.height);
    }
}
