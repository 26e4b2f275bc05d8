// Stand-in for the OpenTok Android SDK and its video service (neither can be had here): the
// service's work is done in-process. Sessions built with the same session id share one room;
// connections, streams, subscriptions and signals travel between them. Reconnection, errors and
// video-disable warnings come from the network and are never raised here.
package com.opentok.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    /** The connected sessions of each room, by session id. */
    private static final Map<String, List<Session>> rooms = new HashMap<>();

    private final String sessionId;
    private SessionListener sessionListener;
    private SignalListener signalListener;
    private ConnectionListener connectionListener;
    private Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setReconnectionListener(ReconnectionListener listener) {
        // The network never drops here, so nothing is ever reported to it.
    }

    public void setSignalListener(SignalListener listener) {
        this.signalListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    private List<Session> others() {
        List<Session> others = new ArrayList<>(rooms.getOrDefault(sessionId, new ArrayList<>()));
        others.remove(this);
        return others;
    }

    /**
     * The token is never checked and every callback runs before connect returns, whereas the
     * OpenTok SDK sends the token to its service for authentication and reports the outcome later
     * through the session listener.
     */
    public void connect(String token) {
        if (connection != null) return;
        connection = new Connection();
        List<Session> others = others();
        rooms.computeIfAbsent(sessionId, id -> new ArrayList<>()).add(this);
        if (sessionListener != null) sessionListener.onConnected(this);
        for (Session other : others) {
            if (other.connectionListener != null) other.connectionListener.onConnectionCreated(other, connection);
            if (connectionListener != null) connectionListener.onConnectionCreated(this, other.connection);
            for (PublisherKit publisher : other.publishers) {
                if (sessionListener != null) sessionListener.onStreamReceived(this, publisher.stream);
            }
        }
    }

    /**
     * Listeners run synchronously within publish here, while the SDK reports stream creation
     * asynchronously once its service has taken the stream.
     */
    public void publish(PublisherKit publisher) {
        publisher.stream = new Stream(publisher);
        publishers.add(publisher);
        if (publisher.getPublisherListener() != null) {
            publisher.getPublisherListener().onStreamCreated(publisher, publisher.stream);
        }
        for (Session other : others()) {
            if (other.sessionListener != null) other.sessionListener.onStreamReceived(other, publisher.stream);
        }
    }

    public void subscribe(SubscriberKit subscriber) {
        subscriber.getStream().subscribers.add(subscriber);
    }

    public void unsubscribe(SubscriberKit subscriber) {
        subscriber.getStream().subscribers.remove(subscriber);
    }

    /** Delivered to the session that owns the given connection. */
    public void sendSignal(String type, String data, Connection to) {
        for (Session other : rooms.getOrDefault(sessionId, new ArrayList<>())) {
            if (other.connection == to && other.signalListener != null) {
                other.signalListener.onSignalReceived(other, type, data, connection);
            }
        }
    }

    public void disconnect() {
        List<Session> room = rooms.get(sessionId);
        if (connection == null || room == null) return;
        room.remove(this);
        if (sessionListener != null) sessionListener.onDisconnected(this);
        for (PublisherKit publisher : publishers) {
            if (publisher.getPublisherListener() != null) {
                publisher.getPublisherListener().onStreamDestroyed(publisher, publisher.stream);
            }
        }
        for (Session other : new ArrayList<>(room)) {
            for (PublisherKit publisher : publishers) {
                if (other.sessionListener != null) other.sessionListener.onStreamDropped(other, publisher.stream);
            }
            if (other.connectionListener != null) other.connectionListener.onConnectionDestroyed(other, connection);
        }
        publishers.clear();
        connection = null;
    }

    public void onPause() {
        // The camera stand-in has nothing to stop.
    }

    public void onResume() {
        // The camera stand-in has nothing to restart.
    }

    public static class Builder {
        private final String sessionId;

        /**
         * The context and API key are ignored here, whereas the SDK uses the API key, with the
         * token, to reach its service.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }
}
