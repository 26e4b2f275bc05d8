/*
 * Bridges JavaScript calls from a Cordova web view to an OpenTok video session, and draws a native
 * video overlay on top of the web view. execute routes each action string to a handler.
 * initSession builds the Session and registers this object as its listener, and sessionConnect,
 * publish and subscribe all use that session afterwards. Session, publisher, subscriber and
 * phone-call events return to JavaScript as calls to global OpenTokPlugin functions, posted on the
 * web view's thread. The streams and connections lists are filled by session callbacks and read by
 * subscribe and signalWithType. The overlay is attached to the web view's parent only when the
 * first publisher or video subscriber appears, and it is removed again in onDisconnected.
 */
package ro.qualevel.plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.qualevel.app.R;

/**
 * One instance is the listener for all of these event sources. initSession registers it on the
 * session, publish registers it on the publisher, and subscribe registers it on the video
 * subscriber.
 */
public class OpenTokPlugin extends CordovaPlugin implements
        Session.SessionListener,
        Session.ReconnectionListener,
        PublisherKit.PublisherListener,
        Session.SignalListener,
        Session.ConnectionListener,
        SubscriberKit.VideoListener {

    /**
     * All three are requested together in execute. Camera and microphone decide whether a session
     * is built. The phone-state permission only decides whether the call-state listener can be
     * registered on API 31 and later.
     */
    private static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    private static final String RECORD_AUDIO_PERMISSION = "android.permission.RECORD_AUDIO";
    private static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

    /**
     * Both strings go to the caller's error callback. The first is used when the microphone is
     * denied, and the second when execute gets an unknown action.
     */
    private static final String PERMISSION_DENIED_ERROR = "Permission/s denied.";
    private static final String METHOD_NOT_FOUND_ERROR = "Method not found.";
    /**
     * Shown centred in the overlay until a subscriber arrives, and shown again when the audio
     * subscriber's stream drops.
     */
    private static final String WAITING_TEXT = "WAITING FOR PARTNER";

    /**
     * execute compares the action string sent from JavaScript against these names.
     */
    private static final String READY_ACTION = "ready";
    private static final String CONFIG_ACTION = "config";
    private static final String INIT_SESSION_ACTION = "initSession";
    private static final String SESSION_CONNECT_ACTION = "sessionConnect";
    private static final String PUBLISH_ACTION = "publish";
    private static final String SUBSCRIBE_ACTION = "subscribe";
    private static final String DISCONNECT_ACTION = "disconnect";
    private static final String SIGNAL_WITH_TYPE_ACTION = "signalWithType";

    /**
     * Each name is a global JavaScript function. An event is delivered by evaluating name(args) in
     * the web view, with any string argument passed through JSONObject.quote so that it becomes a
     * quoted, escaped literal.
     */
    private static final String ERROR_CALLBACK = "OpenTokPlugin.onErrorReceived";
    private static final String AUDIO_TOGGLE_CALLBACK = "OpenTokPlugin.onAudioToggleReceived";
    private static final String VIDEO_TOGGLE_CALLBACK = "OpenTokPlugin.onVideoToggleReceived";
    private static final String BACK_BUTTON_CALLBACK = "OpenTokPlugin.onBackButtonReceived";
    private static final String CLOSE_BUTTON_CALLBACK = "OpenTokPlugin.onCloseButtonReceived";
    private static final String STREAM_CREATED_CALLBACK = "OpenTokPlugin.onStreamCreatedReceived";
    private static final String STREAM_DESTROYED_CALLBACK = "OpenTokPlugin.onStreamDestroyed";
    private static final String PUBLISHER_STREAM_CREATED_CALLBACK = "OpenTokPlugin.onPublisherStreamCreatedReceived";
    private static final String SESSION_DID_CONNECT_CALLBACK = "OpenTokPlugin.onSessionDidConnectReceived";
    private static final String SESSION_DID_DISCONNECT_CALLBACK = "OpenTokPlugin.onSessionDidDisconnectReceived";
    private static final String RECEIVED_SIGNAL_TYPE_CALLBACK = "OpenTokPlugin.onReceivedSignalTypeReceived";
    private static final String RECONNECTING_CALLBACK = "OpenTokPlugin.onReconnectingReceived";
    private static final String RECONNECTED_CALLBACK = "OpenTokPlugin.onReconnectedReceived";
    private static final String CONNECTION_DESTROYED_CALLBACK = "OpenTokPlugin.onConnectionDestroyedReceived";
    private static final String SUBSCRIBER_VIDEO_DISABLED = "OpenTokPlugin.onSubscriberVideoDisabledReceived";
    private static final String SUBSCRIBER_VIDEO_DISABLE_WARNING = "OpenTokPlugin.onSubscriberVideoDisableWarningReceived";
    private static final String ON_REQUEST_PERMISSIONS_RESULT_CALLBACK = "OpenTokPlugin.onRequestPermissionResultReceived";
    private static final String ON_CAMERA_REQUEST_PERMISSIONS_RESULT_CALLBACK = "OpenTokPlugin.onCameraRequestPermissionResultReceived";
    private static final String ON_AUDIO_REQUEST_PERMISSIONS_RESULT_CALLBACK = "OpenTokPlugin.onMicrophoneRequestPermissionResultReceived";

    /**
     * Button size in dp. Only half of it is used, as the corner radius of the round button
     * backgrounds: 44 / 2 = 22 dp.
     */
    private static final int BUTTON_RADIUS = 44;
    private static final int PADDING_BUTTON = 4;
    /**
     * Milliseconds the toolbars stay visible before hideControls hides them, so 5 seconds.
     */
    private static final int AUTO_HIDE_DELAY = 5000;

    /**
     * The publisher preview's width divided by its height. getPublisherLayoutLP uses it to get one
     * side of the preview from the other.
     */
    private static final double OPENTOK_RATIO = 0.75;

    private static final String PLUGIN_NAME = "OpenTokPlugin";

    /**
     * Passed to requestPermissions and checked again in onRequestPermissionResult, so that session
     * creation runs only for this plugin's own request.
     */
    private static final int CAMERA_RECORD_AUDIO_REQ_CODE = 15925933;

    private CordovaWebView webView;
    /**
     * The web view's parent, which must be a FrameLayout. The overlay is added to it as a sibling
     * above the web view.
     */
    private FrameLayout layout;
    private TextView placeholderView;
    /**
     * The full-screen overlay that holds the placeholder, subscriber, publisher and toolbars. Its
     * child order is set through getIndexForView.
     */
    private RelativeLayout openTokLayout;
    /**
     * True while a hide is already scheduled, which keeps the number of pending hide runnables at
     * one at most.
     */
    private Boolean addedHideBlockEvent;
    /**
     * Kept in a field so that _onCallStateChanged can disable the microphone button during a phone
     * call.
     */
    private ImageButton audioToggle;

    private LinearLayout publisherLayout;
    /**
     * Streams reported by the session and not yet dropped. subscribe looks streams up here by id.
     */
    private ArrayList<Stream> streams;
    /**
     * Connections of the current session. signalWithType sends one signal to each of them.
     */
    private ArrayList<Connection> connections;
    private LinearLayout subscriberLayout;
    private Session session;
    private Publisher publisher;
    private Subscriber videoSubscriber;
    private Subscriber audioSubscriber;
    /**
     * Holds the initSession arguments and callback while the permission request is pending.
     * onRequestPermissionResult reads them once the user answers.
     */
    private JSONArray args;
    private CallbackContext callbackContext;


    /**
     * Builds the overlay and the publisher and subscriber containers but does not attach them. A
     * ClassCastException is thrown if the web view's parent is not a FrameLayout.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.webView = webView;
        this.layout = (FrameLayout) this.webView.getView().getParent();

        openTokLayout = new RelativeLayout(this.layout.getContext());
        openTokLayout.setBackgroundColor(Color.LTGRAY);
        FrameLayout.LayoutParams openTokLP = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        openTokLayout.setLayoutParams(openTokLP);
        openTokLayout.setOnClickListener(onOpenTokLayout);
        addedHideBlockEvent = false;

        this.publisherLayout = new LinearLayout(this.layout.getContext());
        // getIndexForView reads these ids to decide the z-order position of each container inside
        // the overlay.
        this.publisherLayout.setId(R.id.publisher);
        this.publisherLayout.setLayoutParams(getPublisherLayoutLP());

        this.streams = new ArrayList<Stream>();
        this.connections = new ArrayList<Connection>();

        this.subscriberLayout = new LinearLayout(this.layout.getContext());
        this.subscriberLayout.setId(R.id.subscriber);
        this.subscriberLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    /**
     * Returns true once a handler runs without throwing, even though most handlers post their view
     * work to the UI thread to run later. Any exception a handler throws, such as a JSONException
     * from missing arguments, is sent to the error callback and the method returns false.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        try {
            if (action.equals(READY_ACTION)) {
                this.ready(args, callbackContext);
            } else if (action.equals(CONFIG_ACTION)) {
                this.config(args, callbackContext);
            } else if (action.equals(INIT_SESSION_ACTION)) {
                String[] permissions = {CAMERA_PERMISSION, RECORD_AUDIO_PERMISSION, READ_PHONE_STATE};
                // Permissions are requested on every initSession. Cordova calls
                // onRequestPermissionResult later with the user's answer.
                cordova.requestPermissions(this, CAMERA_RECORD_AUDIO_REQ_CODE, permissions);

                // On API 31 and later this only registers when phone-state permission is already
                // held. Otherwise the flag stays false and onRequestPermissionResult tries again.
                registerCallStateListener();

                if (cordova.hasPermission(CAMERA_PERMISSION) && cordova.hasPermission(RECORD_AUDIO_PERMISSION)) {
                    // Arguments kept by an earlier call are dropped, so this request's result
                    // cannot build a second session from them.
                    this.args = null;
                    initSession(args, callbackContext);
                } else {
                    // No session yet. The request stays pending until onRequestPermissionResult
                    // reads these fields.
                    this.args = args;
                    this.callbackContext = callbackContext;
                }
            } else if (action.equals(SESSION_CONNECT_ACTION)) {
                this.sessionConnect(args, callbackContext);
            } else if (action.equals(PUBLISH_ACTION)) {
                this.publish(args, callbackContext);
            } else if (action.equals(SUBSCRIBE_ACTION)) {
                this.subscribe(args, callbackContext);
            } else if (action.equals(DISCONNECT_ACTION)) {
                this.disconnect(args, callbackContext);
            } else if (action.equals(SIGNAL_WITH_TYPE_ACTION)) {
                this.signalWithType(args, callbackContext);
            } else {
                callbackContext.error(METHOD_NOT_FOUND_ERROR);
                return false;
            }
            return true;
        } catch (Exception e) {
            callbackContext.error(e.toString());
            return false;
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        // Pauses the session along with the activity, but only when a session exists.
        if (this.session != null) {
            this.session.onPause();
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        // Resumes the session when the activity resumes.
        if (this.session != null) {
            this.session.onResume();
        }
    }

    /**
     * grantResults follows the permissions array in execute, so index 0 is the camera and index 1
     * is the microphone. Only a microphone denial blocks the session. For example, camera denied
     * with microphone granted sends camera false, then audio true, and still calls initSession.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A phone-state grant may have just been given, so registration is tried again here.
        registerCallStateListener();
        boolean granted = true;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            sendJavascript(ON_CAMERA_REQUEST_PERMISSIONS_RESULT_CALLBACK + "(false)");
        } else {
            sendJavascript(ON_CAMERA_REQUEST_PERMISSIONS_RESULT_CALLBACK + "(true)");
        }

        if (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_DENIED) {
            sendJavascript(ON_AUDIO_REQUEST_PERMISSIONS_RESULT_CALLBACK + "(false)");
            granted = false;
        } else {
            sendJavascript(ON_AUDIO_REQUEST_PERMISSIONS_RESULT_CALLBACK + "(true)");
        }

        if (granted) {
            // Results for request codes from other requests never start a session.
            if (requestCode == CAMERA_RECORD_AUDIO_REQ_CODE) {
                try {
                    // Sent before the session is built, so JavaScript learns of the grant even if
                    // initSession then throws.
                    sendJavascript(ON_REQUEST_PERMISSIONS_RESULT_CALLBACK + "(true)");
                    // Uses the args and callback stored by execute. If they were never stored, or
                    // a later initSession ran at once, args is null and initSession does nothing.
                    initSession(args, callbackContext);
                } catch (Exception e) {
                    // Any failure is rethrown as a JSONException to fit this method's declared
                    // signature.
                    throw new JSONException(e.toString());
                }
            }
        } else {
            callbackContext.error(PERMISSION_DENIED_ERROR);
        }
    }

    @Override
    public void onConnected(Session session) {
        // The session id reaches JavaScript as a quoted string.
        sendJavascript(SESSION_DID_CONNECT_CALLBACK + "(" + JSONObject.quote(session.getSessionId()) + ")");
    }

    @Override
    public void onDisconnected(Session session) {
        // Disconnect events for any session other than the current one are ignored.
        if (this.session != null && this.session.getSessionId().equals(session.getSessionId())) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Empties every container and detaches the overlay. Because the overlay has no
                    // parent afterwards, a later publish or subscribe attaches it again.
                    publisherLayout.removeAllViews();
                    subscriberLayout.removeAllViews();
                    openTokLayout.removeAllViews();
                    layout.removeView(openTokLayout);
                }
            });

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Undoes the keep-screen-on flag set in initSession.
                    cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            // Cleared so that later session calls need a new initSession. The streams and
            // connections lists are cleared only by disconnect.
            this.session = null;
            sendJavascript(SESSION_DID_DISCONNECT_CALLBACK + "(" + JSONObject.quote(session.getSessionId()) + ")");
        }
    }

    @Override
    public void onStreamReceived(Session session, Stream stream) {
        // Only recorded here. JavaScript gets the id and decides whether to call subscribe with
        // it.
        this.streams.add(stream);
        sendJavascript(STREAM_CREATED_CALLBACK + "(" + JSONObject.quote(stream.getStreamId()) + ")");
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        // Streams are matched by id, so every list entry with that id is removed.
        this.streams.removeIf(s -> s.getStreamId().equals(stream.getStreamId()));

        // Removes the video view only when the dropped stream is the one the video subscriber
        // uses. Each view call is wrapped so that a failure is logged and does not stop the
        // JavaScript notification.
        if (this.videoSubscriber != null && this.videoSubscriber.getStream().getStreamId().equals(stream.getStreamId())) {
            this.videoSubscriber = null;
            try {
                subscriberLayout.removeAllViews();
            } catch (Exception e) {
                Log.e(PLUGIN_NAME, e.toString());
            }
            try {
                openTokLayout.removeView(subscriberLayout);
            } catch (Exception e) {
                Log.e(PLUGIN_NAME, e.toString());
            }
        }

        // When the audio subscriber's stream drops, the overlay returns to the dark waiting state
        // that subscribe cleared.
        if (this.audioSubscriber != null && this.audioSubscriber.getStream().getStreamId().equals(stream.getStreamId())) {
            this.audioSubscriber = null;
            try {
                openTokLayout.setBackgroundColor(Color.DKGRAY);
                placeholderView.setText(WAITING_TEXT);
            } catch (Exception e) {
                Log.e(PLUGIN_NAME, e.toString());
            }
        }
        sendJavascript(STREAM_DESTROYED_CALLBACK + "(" + JSONObject.quote(stream.getStreamId()) + ")");
    }

    @Override
    public void onError(Session session, OpentokError exception) {
        // Session errors and publisher errors both go to the same JavaScript function, with only
        // the message text.
        sendJavascript(ERROR_CALLBACK + "(" + JSONObject.quote(exception.getMessage()) + ")");
    }

    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        // Sends the id of this device's own published stream, which differs from the
        // stream-created event for remote streams.
        sendJavascript(PUBLISHER_STREAM_CREATED_CALLBACK + "(" + JSONObject.quote(stream.getStreamId()) + ")");
    }

    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.i(PLUGIN_NAME, "Publisher onStreamDestroyed");
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError exception) {
        sendJavascript(ERROR_CALLBACK + "(" + JSONObject.quote(exception.getMessage()) + ")");
    }

    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        // Type and data are forwarded as two quoted strings. The sending connection is not passed
        // on.
        sendJavascript(RECEIVED_SIGNAL_TYPE_CALLBACK + "(" + JSONObject.quote(type) + ", " + JSONObject.quote(data) + ")");
    }

    @Override
    public void onConnectionCreated(Session session, Connection connection) {
        // Only connections of the current session are kept as signal targets.
        if (this.session != null && this.session.getSessionId().equals(session.getSessionId())) {
            this.connections.add(connection);
        }
    }

    @Override
    public void onReconnecting(Session session) {
        sendJavascript(RECONNECTING_CALLBACK + "()");
    }

    @Override
    public void onReconnected(Session session) {
        sendJavascript(RECONNECTED_CALLBACK + "()");
    }

    @Override
    public void onConnectionDestroyed(Session session, Connection connection) {
        if (this.session != null && this.session.getSessionId().equals(session.getSessionId())) {
            // Removes the connection by id, then notifies JavaScript without saying which
            // connection closed.
            this.connections.removeIf(c -> c.getConnectionId().equals(connection.getConnectionId()));
            sendJavascript(CONNECTION_DESTROYED_CALLBACK + "()");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The preview size depends on whether width or height is the shorter side, so it is worked
        // out again after rotation.
        this.publisherLayout.setLayoutParams(getPublisherLayoutLP());
    }

    @Override
    public void onVideoDisabled(SubscriberKit subscriberKit, String reason) {
        // Forwards the SDK's reason string, for example when the subscriber's video is turned off.
        sendJavascript(SUBSCRIBER_VIDEO_DISABLED + "(" + JSONObject.quote(reason) + ")");
    }

    @Override
    public void onVideoEnabled(SubscriberKit subscriberKit, String reason) {
        // No op.
    }

    @Override
    public void onVideoDisableWarning(SubscriberKit subscriberKit) {
        // Warns JavaScript before the subscriber's video may be disabled. The matching lifted
        // event is not forwarded.
        sendJavascript(SUBSCRIBER_VIDEO_DISABLE_WARNING + "()");
    }

    @Override
    public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
        // No op.
    }

    @Override
    public void onVideoDataReceived(SubscriberKit subscriberKit) {
        // No op.
    }

    /**
     * Set only after a listener is actually registered, so repeated calls never add a second
     * listener.
     */
    private boolean callStateListenerRegistered = false;
    /**
     * Called from both listener types with a TelephonyManager call state. It does nothing while no
     * session exists.
     */
    public void _onCallStateChanged(int phoneState) {

        if(this.session != null) {

            // In effect this is true for OFFHOOK or RINGING. The audio state from before the call
            // is saved before muting so that IDLE can restore it.
            if (phoneState != TelephonyManager.CALL_STATE_IDLE &&
                    (phoneState == TelephonyManager.CALL_STATE_OFFHOOK ||
                            phoneState == TelephonyManager.CALL_STATE_RINGING)) {

                if(this.publisher != null) {
                    // Saves the audio state only on the first non-idle state. For RINGING then
                    // OFFHOOK with audio on, true is saved at RINGING, and OFFHOOK does not
                    // replace it with the false that the mute has just set.
                    if (this.lastAudioToggleValue == null) this.lastAudioToggleValue = publisher.getPublishAudio();
                    this.publisher.setPublishAudio(false);
                }

                // Stops the user from turning the microphone back on during the call.
                if(this.audioToggle != null) audioToggle.setEnabled(false);
            }

            else if(phoneState == TelephonyManager.CALL_STATE_IDLE) {
                // lastAudioToggleValue is null unless a call has muted an existing publisher.
                // While it is null, IDLE changes no audio state.
                if(this.lastAudioToggleValue != null) publisher.setPublishAudio(this.lastAudioToggleValue);
                // Cleared so that the next call saves the audio state again.
                this.lastAudioToggleValue = null;
                if(this.audioToggle != null) audioToggle.setEnabled(true);
            }
        }
    }

    /**
     * Only notifies JavaScript. The native side takes no navigation step.
     */
    View.OnClickListener onBackButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendJavascript(BACK_BUTTON_CALLBACK + "()");
        }
    };

    /**
     * Publisher audio state saved when a phone call starts. Null means nothing is saved.
     */
    private Boolean lastAudioToggleValue;

    /**
     * Flips the publisher's audio, then reads the new state back to choose the icon, the
     * background colour and the value sent to JavaScript, so all three agree. For example, audio
     * on, then a tap, gives the audio_off icon, a light grey background and
     * onAudioToggleReceived(false).
     */
    View.OnClickListener onAudioToggle = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (publisher != null) {
                publisher.setPublishAudio(!publisher.getPublishAudio());
                ImageButton imageButton = (ImageButton) view;
                imageButton.setImageResource(publisher.getPublishAudio() ? R.drawable.audio_on : R.drawable.audio_off);

                // The cast relies on addBottomToolbar having set a GradientDrawable as this
                // button's background.
                GradientDrawable gradientDrawable = (GradientDrawable) imageButton.getBackground();
                gradientDrawable.setColor(publisher.getPublishAudio() ? Color.WHITE : Color.LTGRAY);
                imageButton.setBackground(gradientDrawable);

                sendJavascript(AUDIO_TOGGLE_CALLBACK + "(" + publisher.getPublishAudio() + ")");
            }
        }
    };

    View.OnClickListener onCloseButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendJavascript(CLOSE_BUTTON_CALLBACK + "()");
        }
    };

    View.OnClickListener onVideoToggle = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (publisher != null) {
                // Works the same way as the audio toggle, but for video. Enabled video gives a
                // white button with the video_on icon.
                publisher.setPublishVideo(!publisher.getPublishVideo());
                ImageButton imageButton = (ImageButton) view;
                imageButton.setImageResource(publisher.getPublishVideo() ? R.drawable.video_on : R.drawable.video_off);

                GradientDrawable gradientDrawable = (GradientDrawable) imageButton.getBackground();
                gradientDrawable.setColor(publisher.getPublishVideo() ? Color.WHITE : Color.LTGRAY);
                imageButton.setBackground(gradientDrawable);

                sendJavascript(VIDEO_TOGGLE_CALLBACK + "(" + publisher.getPublishVideo() + ")");
            }
        }
    };

    View.OnClickListener onOpenTokLayout = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any tap on the overlay shows the toolbars and schedules them to hide again.
            showControls();
        }
    };

    /**
     * Posting to the web view's view runs the script on that view's UI thread, so SDK callbacks on
     * other threads can use this method. Callers must pass a complete, valid expression.
     * Exceptions from post are logged, not thrown.
     */
    private void sendJavascript(final String javascript) {
        try {
            this.webView.getView().post(new Runnable() {
                @Override
                public void run() {
                    webView.sendJavascript("javascript:" + javascript);
                }
            });
        } catch (Exception e) {
            Log.e(PLUGIN_NAME, e.toString());
        }
    }

    private void addPlaceholder() {
        // Index 0 puts the placeholder below every other child, so subscriber video covers it.
        placeholderView = new TextView(cordova.getActivity().getApplicationContext());
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        topParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        placeholderView.setId(R.id.placeholder);
        placeholderView.setLayoutParams(topParams);
        placeholderView.setText(WAITING_TEXT);
        // 50 dp of padding on every side.
        placeholderView.setPadding(getScaledPixels(50), getScaledPixels(50), getScaledPixels(50), getScaledPixels(50));
        placeholderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getScaledPixels(10));
        placeholderView.setTextColor(Color.DKGRAY);
        openTokLayout.addView(placeholderView, getIndexForView(placeholderView.getId()));
    }

    private void hideControls() {
        // Once a hide is pending, later taps make the toolbars visible but do not move the
        // deadline. A tap at 0 s schedules a hide at 5 s, and a tap at 3 s adds nothing, so the
        // toolbars still hide at 5 s.
        if (addedHideBlockEvent == false) {
            addedHideBlockEvent = true;
            // A Handler with no arguments uses the calling thread's Looper, so the runnable runs
            // on that same thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Reset first, so the next showControls can schedule a new hide.
                    addedHideBlockEvent = false;

                    LinearLayout bottomToolbar = openTokLayout.findViewById(R.id.bottomToolbar);
                    RelativeLayout topToolbar = openTokLayout.findViewById(R.id.topToolbar);

                    // Each toolbar exists only if config asked for it, so a missing one is
                    // skipped.
                    if (bottomToolbar != null) bottomToolbar.setVisibility(View.GONE);
                    if (topToolbar != null) topToolbar.setVisibility(View.GONE);
                }
            }, AUTO_HIDE_DELAY);
        }
    }

    private void showControls() {
        LinearLayout bottomToolbar = openTokLayout.findViewById(R.id.bottomToolbar);
        RelativeLayout topToolbar = openTokLayout.findViewById(R.id.topToolbar);

        if (bottomToolbar != null) bottomToolbar.setVisibility(View.VISIBLE);
        if (topToolbar != null) topToolbar.setVisibility(View.VISIBLE);

        // Every show is followed by an automatic hide, unless a hide is already pending.
        hideControls();
    }

    /**
     * Gives the insert position that keeps the z-order: placeholder at the bottom, then
     * subscriber, then publisher, with toolbars appended on top. The case labels need R.id values
     * that are compile-time constants.
     */
    private int getIndexForView(int id) {
        switch (id) {
            case R.id.topToolbar:
                return openTokLayout.getChildCount();

            case R.id.bottomToolbar:
                return openTokLayout.getChildCount();

            case R.id.placeholder:
                return 0;

            case R.id.subscriber:
                // With children [placeholder, topToolbar] this gives 1, just above the
                // placeholder. With no children it gives 0.
                return Math.min(1, openTokLayout.getChildCount());

            case R.id.publisher:
                // Place the publisher right above the subscriber view
                int subscriberViewIndex = Math.min(3, openTokLayout.getChildCount());
                // Children [placeholder, subscriber, topToolbar] give a subscriber at index 1, so
                // the publisher goes in at 2, above the video and below the toolbar. With no
                // subscriber, the default of min(3, childCount) is used.
                for (int i = 0; i < openTokLayout.getChildCount(); i++) {
                    if (openTokLayout.getChildAt(i).getId() == R.id.subscriber) {
                        subscriberViewIndex = i + 1;
                        break;
                    }
                }
                return subscriberViewIndex;
            default:
                return openTokLayout.getChildCount();
        }
    }

    /**
     * The shorter screen side sets the preview size. Portrait 1080x2340 gives width 1080 / 4 = 270
     * and height 270 / 0.75 = 360. Landscape 2340x1080 gives height 270 and width 360.
     */
    private RelativeLayout.LayoutParams getPublisherLayoutLP() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width;
        int height;

        if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
            width = displayMetrics.widthPixels / 4;
            height = (int) (width / OPENTOK_RATIO);
        } else {
            height = displayMetrics.heightPixels / 4;
            width = (int) (height / OPENTOK_RATIO);
        }

        RelativeLayout.LayoutParams publisherLP = new RelativeLayout.LayoutParams(
                width,
                height
        );
        // 11 dp from the left and 66 dp from the bottom. The bottom margin keeps the preview above
        // the bottom toolbar, which sits 11 dp from the edge.
        publisherLP.setMargins(getScaledPixels(11), 0, 0, getScaledPixels(66));
        publisherLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        return publisherLP;
    }

    /**
     * Turns dp into pixels using the screen density, and the int cast cuts off the fraction. At
     * density 2.75, 11 dp becomes 30.25, which becomes 30 px.
     */
    private int getScaledPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.cordova.getActivity().getResources().getDisplayMetrics());
    }

    private void addOpenTokLayoutIfNeeded() throws Exception {
        // The outer check avoids a post when the overlay is already attached. The inner check is
        // needed because publish and subscribe can each queue a post before either runs, and
        // adding a view that already has a parent throws IllegalStateException.
        if (this.openTokLayout.getParent() == null) {
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (openTokLayout.getParent() == null) {
                        layout.addView(openTokLayout);
                        // Schedules a hide when the overlay first appears, so the toolbars
                        // disappear after the delay even without a tap.
                        hideControls();
                    }
                }
            });
        }
    }

    /**
     * registerTelephonyCallback takes a TelephonyCallback, and only one that also implements
     * CallStateListener receives call-state changes. This base class joins the two so that an
     * anonymous subclass needs only onCallStateChanged.
     */
    private abstract static class CallStateListener extends TelephonyCallback
            implements TelephonyCallback.CallStateListener {

        @Override
        abstract public void onCallStateChanged(int phoneState);
    }

    private void addTopToolbar(Boolean backButton, final String title) {
        // The toolbar is built only for a back button or a non-empty title. A null Boolean counts
        // as false.
        if ((backButton != null && backButton) || (title != null && title.length() > 0)) {
            RelativeLayout topToolbar = new RelativeLayout(cordova.getActivity().getApplicationContext());
            topToolbar.setId(R.id.topToolbar);
            RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            topToolbar.setLayoutParams(topParams);
            topToolbar.setBackgroundColor(Color.BLACK);
            topToolbar.setPadding(0, 0, 0, 0);

            if (backButton != null && backButton) {
                ImageButton imageButton = new ImageButton(cordova.getActivity().getApplicationContext());
                RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                buttonParams.setMargins(getScaledPixels(11), 0, 0, 0);
                // Back button on the left, title centred. Both can appear in the same toolbar.
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                imageButton.setLayoutParams(buttonParams);
                imageButton.setImageResource(R.drawable.back);
                imageButton.setPadding(
                        getScaledPixels(PADDING_BUTTON),
                        getScaledPixels(PADDING_BUTTON),
                        getScaledPixels(PADDING_BUTTON),
                        getScaledPixels(PADDING_BUTTON)
                );
                imageButton.setBackgroundColor(Color.TRANSPARENT);
                imageButton.setOnClickListener(onBackButton);
                topToolbar.addView(imageButton);
            }

            if (title != null && title.length() > 0) {
                TextView textView = new TextView(cordova.getActivity().getApplicationContext());
                RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                textView.setLayoutParams(titleParams);
                textView.setText(title);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getScaledPixels(6));
                textView.setTextColor(Color.WHITE);
                topToolbar.addView(textView);
            }
            // Appended as the last child, so it draws above the video views.
            openTokLayout.addView(topToolbar, getIndexForView(topToolbar.getId()));
        }
    }

    private void addBottomToolbar(Boolean closeButton, Boolean audioVideoToggles) {
        // Buttons are added left to right in the order audio, close, video. The two toggles appear
        // only as a pair.
        if ((closeButton != null && closeButton) || (audioVideoToggles != null && audioVideoToggles)) {
            LinearLayout bottomToolbar = new LinearLayout(cordova.getActivity().getApplicationContext());
            RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomParams.setMargins(0, 0, 0, getScaledPixels(11));

            bottomToolbar.setId(R.id.bottomToolbar);
            bottomToolbar.setLayoutParams(bottomParams);
            bottomToolbar.setGravity(Gravity.CENTER);
            bottomToolbar.setBackgroundColor(Color.TRANSPARENT);
            bottomToolbar.setPadding(0, 0, 0, 0);

            if (audioVideoToggles != null && audioVideoToggles) {
                // Kept in a field, unlike the other buttons, so that call-state handling can
                // disable it.
                audioToggle = new ImageButton(cordova.getActivity().getApplicationContext());
                LinearLayout.LayoutParams audioToggleParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                audioToggleParams.setMargins(getScaledPixels(11), 0, getScaledPixels(11), 0);
                // A GradientDrawable background lets the toggle handlers recolour the button in
                // place.
                GradientDrawable audioToggleBackground = new GradientDrawable();
                audioToggleBackground.setCornerRadius(getScaledPixels(BUTTON_RADIUS / 2));
                audioToggleBackground.setColor(Color.WHITE);

                audioToggle.setLayoutParams(audioToggleParams);
                audioToggle.setImageResource(R.drawable.audio_on);
                audioToggle.setPadding(getScaledPixels(PADDING_BUTTON), getScaledPixels(PADDING_BUTTON), getScaledPixels(PADDING_BUTTON), getScaledPixels(PADDING_BUTTON));
                audioToggle.setBackground(audioToggleBackground);
                audioToggle.setOnClickListener(onAudioToggle);
                bottomToolbar.addView(audioToggle);
            }

            if (closeButton != null && closeButton) {
                ImageButton closeButtonImg = new ImageButton(cordova.getActivity().getApplicationContext());
                LinearLayout.LayoutParams closeButtonParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                closeButtonParams.setMargins(getScaledPixels(11), 0, getScaledPixels(11), 0);
                GradientDrawable closeButtonBackground = new GradientDrawable();
                closeButtonBackground.setCornerRadius(getScaledPixels(BUTTON_RADIUS / 2));
                closeButtonBackground.setColor(Color.RED);

                closeButtonImg.setImageResource(R.drawable.close);
                closeButtonImg.setLayoutParams(closeButtonParams);
                closeButtonImg.setPadding(getScaledPixels(PADDING_BUTTON), getScaledPixels(PADDING_BUTTON), getScaledPixels(PADDING_BUTTON), getScaledPixels(PADDING_BUTTON));
                closeButtonImg.setBackground(closeButtonBackground);
                closeButtonImg.setOnClickListener(onCloseButton);
                bottomToolbar.addView(closeButtonImg);
            }

            if (audioVideoToggles != null && audioVideoToggles) {
                ImageButton videoToggle = new ImageButton(cordova.getActivity().getApplicationContext());
                LinearLayout.LayoutParams videoToggleParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                videoToggleParams.setMargins(getScaledPixels(11), 0, getScaledPixels(11), 0);
                GradientDrawable videoToggleBackground = new GradientDrawable();
                videoToggleBackground.setCornerRadius(getScaledPixels(BUTTON_RADIUS / 2));
                videoToggleBackground.setColor(Color.WHITE);

                videoToggle.setImageResource(R.drawable.video_on);
                videoToggle.setLayoutParams(videoToggleParams);
                videoToggle.setPadding(getScaledPixels(PADDING_BUTTON), getScaledPixels(PADDING_BUTTON), getScaledPixels(PADDING_BUTTON), getScaledPixels(PADDING_BUTTON));
                videoToggle.setBackground(videoToggleBackground);
                videoToggle.setOnClickListener(onVideoToggle);
                bottomToolbar.addView(videoToggle);
            }
            openTokLayout.addView(bottomToolbar, getIndexForView(bottomToolbar.getId()));
        }
    }

    private void ready(final JSONArray args, final CallbackContext callbackContext) throws Exception {
        // Replies right away and touches no state.
        callbackContext.success();
    }

    private void registerCallStateListener() {

        if(!callStateListenerRegistered) {

            TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);

            // On API 31 and later the callback form needs phone-state permission already granted.
            // Callbacks run on the main executor, so _onCallStateChanged runs on the main thread.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){

                if(cordova.hasPermission(READ_PHONE_STATE)) {
                    telephonyManager.registerTelephonyCallback(this.cordova.getContext().getMainExecutor(), new CallStateListener() {
                        @Override
                        public void onCallStateChanged(int phoneState) {
                            _onCallStateChanged(phoneState);
                        }
                    });
                    callStateListenerRegistered = true;
                }
            } else {
                // Below API 31 the older listener is registered without checking phone-state
                // permission, and the flag is set unconditionally.
                telephonyManager.listen(new PhoneStateListener() {
                    public void onCallStateChanged(int state, String incomingNumber) {
                        _onCallStateChanged(state);
                    }
                }, PhoneStateListener.LISTEN_CALL_STATE);
                callStateListenerRegistered = true;
            }
        }
    }

    private void config(final JSONArray args, final CallbackContext callbackContext) throws Exception {
        // getBoolean and getString throw a JSONException when a key is missing, and execute turns
        // that into an error reply. All four keys are therefore required.
        JSONObject parameters = args.getJSONObject(0);
        Boolean backButton = parameters.getBoolean("backButton");
        String title = parameters.getString("title");
        Boolean closeButton = parameters.getBoolean("closeButton");
        Boolean audioVideoToggles = parameters.getBoolean("audioVideoToggles");

        // Adds the placeholder first, at index 0, then the toolbars, which are appended on top.
        addPlaceholder();
        addTopToolbar(backButton, title);
        addBottomToolbar(closeButton, audioVideoToggles);

        callbackContext.success();
    }

    private void initSession(final JSONArray args, final CallbackContext callbackContext) throws Exception {
        // Null args, as with no pending request in onRequestPermissionResult, builds nothing and
        // sends no reply.
        if (args != null) {
            String apiKey = args.getString(0);
            String sessionId = args.getString(1);

            // Builds the session only. Connecting waits for sessionConnect with a token, and
            // events arrive through the four listeners set below.
            this.session = new Session.Builder(cordova.getActivity().getApplicationContext(), apiKey, sessionId).build();
            this.session.setSessionListener(this);
            this.session.setReconnectionListener(this);
            this.session.setSignalListener(this);
            this.session.setConnectionListener(this);

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Keeps the screen on for the whole session. onDisconnected clears this flag
                    // again.
                    cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            callbackContext.success();
        }
    }

    private void sessionConnect(final JSONArray args, final CallbackContext callbackContext) throws Exception {
        // initSession must have run first, or this.session is null and execute reports the
        // exception. Success here means the connect was started, and onConnected reports when it
        // finishes.
        String token = args.getString(0);
        this.session.connect(token);
        callbackContext.success();
    }

    private void publish(final JSONArray args, final CallbackContext callbackContext) throws Exception {
        // Medium capture resolution. The stream id reaches JavaScript later, through
        // onStreamCreated.
        this.publisher = new Publisher.Builder(cordova.getActivity().getApplicationContext())
                .resolution(Publisher.CameraCaptureResolution.MEDIUM).build();
        this.publisher.setPublisherListener(this);
        this.session.publish(this.publisher);
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because views can only change there.
                // addOpenTokLayoutIfNeeded is called after it, so its own post runs after this
                // one.
                publisherLayout.addView(publisher.getView());
                openTokLayout.addView(publisherLayout, getIndexForView(publisherLayout.getId()));
            }
        });

        addOpenTokLayoutIfNeeded();

        callbackContext.success();
    }

    private void subscribe(final JSONArray args, final CallbackContext callbackContext) throws Exception {
        String streamId = args.getString(0);
        Stream stream = null;
        final boolean hasVideo;
        final boolean hasAudio;

        // Every entry is checked, so if one id appears twice the last match wins.
        for (int i = 0; i < this.streams.size(); i++) {
            if (this.streams.get(i).getStreamId().equals(streamId)) stream = this.streams.get(i);
        }

        // A nonzero video height counts as video even when hasVideo is false. A height of 0 counts
        // as audio. For example, hasVideo false, height 480 and hasAudio true gives video and
        // audio. hasVideo false with height 0 gives audio only.
        hasVideo = stream.hasVideo() || stream.getVideoHeight() != 0;
        hasAudio = stream.hasAudio() || stream.getVideoHeight() == 0;

        // A stream with both audio and video always gets a new video subscriber, replacing and
        // unsubscribing any earlier one. A video-only stream is subscribed only when no video
        // subscriber exists.
        if ((this.videoSubscriber == null && hasVideo) || (hasVideo && hasAudio)) {
            // The earlier video subscriber is unsubscribed before its reference is replaced.
            if (this.videoSubscriber != null) this.session.unsubscribe(this.videoSubscriber);
            this.videoSubscriber = new Subscriber.Builder(cordova.getActivity().getApplicationContext(), stream).build();
            this.videoSubscriber.setVideoListener(this);
            this.session.subscribe(this.videoSubscriber);
        }

        // An audio-only stream gets its own subscriber with no view, and only while no audio
        // subscriber exists.
        if (this.audioSubscriber == null && hasAudio && !hasVideo) {
            this.audioSubscriber = new Subscriber.Builder(cordova.getActivity().getApplicationContext(), stream).build();
            this.session.subscribe(this.audioSubscriber);
        }

        // Swaps the view shown in the subscriber container for the current video subscriber's
        // view, then reinserts the container at its z-order slot.
        if (hasVideo) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openTokLayout.removeView(subscriberLayout);
                    subscriberLayout.removeAllViews();
                    subscriberLayout.addView(videoSubscriber.getView());
                    openTokLayout.addView(subscriberLayout, getIndexForView(subscriberLayout.getId()));
                }
            });

            addOpenTokLayoutIfNeeded();
        }

        // Runs for every subscribe, audio-only ones too, and turns the waiting placeholder into a
        // black background.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                placeholderView.setText("");
                openTokLayout.setBackgroundColor(Color.BLACK);
            }
        });

        callbackContext.success();
    }

    private void signalWithType(final JSONArray args, final CallbackContext callbackContext) throws Exception {
        String type = args.getString(0);
        String data = args.getString(1);

        // Sends one signal to each known connection. With no session, or an empty list, nothing is
        // sent, but success is still reported.
        if (this.session != null) {
            for (int i = 0; i < this.connections.size(); i++) {
                this.session.sendSignal(type, data, this.connections.get(i));
            }
        }
        callbackContext.success();
    }



    /**
     * Only starts the disconnect. The views, the screen flag and this.session are cleared later,
     * in onDisconnected. The stream and connection lists and both subscribers are dropped right
     * away.
     */
    private void disconnect(final JSONArray args, final CallbackContext callbackContext) {
        this.session.disconnect();
        this.streams.clear();
        this.connections.clear();
        this.videoSubscriber = null;
        this.audioSubscriber = null;
        callbackContext.success();
    }
}
