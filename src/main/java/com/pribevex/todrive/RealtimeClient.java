/*
 * Wraps a Socket.IO connection to ApiClient.baseUrl(), authenticating with the stored session
 * token, and delivers events and connection state on the main thread. Listeners given to on are
 * remembered by event name, one per name, so registering a name again replaces the earlier
 * listener. They are bound right away if a socket exists, or later when connect builds one. The
 * join methods emit only while a socket exists, so before connect they do nothing, and disconnect
 * removes every handler and drops the socket.
 */
package com.pribevex.todrive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class RealtimeClient {
    public interface EventListener { void onEvent(JSONObject data); }
    public interface StateListener { void onConnected(boolean connected); }

    private final SessionManager session;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This map is kept across disconnect, so the next connect binds the same listeners again.
     */
    private final Map<String, EventListener> listeners = new HashMap<>();
    private Socket socket;
    private StateListener stateListener;

    public RealtimeClient(Context context) {
        this.session = new SessionManager(context);
    }

    public void setStateListener(StateListener stateListener) { this.stateListener = stateListener; }

    public void on(String eventName, EventListener listener) {
        listeners.put(eventName, listener);
        if (socket != null) bindEvent(eventName);
    }

    public void connect() {
        // A socket that exists but is not connected is closed before a new one is built, so it
        // stops reconnecting and firing its handlers.
        if (socket != null && socket.connected()) return;
        disconnect();
        try {
            Map<String, String> auth = new HashMap<>();
            // With an empty token the auth map is sent empty instead of carrying a blank token.
            if (!session.token().isEmpty()) auth.put("token", session.token());
            // Reconnects without a practical limit, with the delay growing from 800 ms up to 5 s,
            // and allows 10 s for each connection attempt.
            IO.Options opts = IO.Options.builder()
                    .setPath("/socket.io")
                    .setReconnection(true)
                    .setReconnectionAttempts(Integer.MAX_VALUE)
                    .setReconnectionDelay(800)
                    .setReconnectionDelayMax(5000)
                    .setTimeout(10000)
                    .setAuth(auth)
                    .build();
            // URI.create throws on a malformed base URL; the catch below reports that as not
            // connected.
            socket = IO.socket(URI.create(ApiClient.baseUrl()), opts);
            // Socket.IO runs these callbacks on its own thread, so each state change is posted to
            // the main looper before the listener sees it.
            socket.on(Socket.EVENT_CONNECT, args -> main.post(() -> {
                if (stateListener != null) stateListener.onConnected(true);
            }));
            socket.on(Socket.EVENT_DISCONNECT, args -> main.post(() -> {
                if (stateListener != null) stateListener.onConnected(false);
            }));
            socket.on(Socket.EVENT_CONNECT_ERROR, args -> main.post(() -> {
                if (stateListener != null) stateListener.onConnected(false);
            }));
            // Remembered events are bound to the fresh socket before connect starts, so handlers
            // are in place for the first events.
            for (String event : listeners.keySet()) bindEvent(event);
            socket.connect();
        } catch (Exception e) {
            if (stateListener != null) main.post(() -> stateListener.onConnected(false));
        }
    }

    private void bindEvent(String eventName) {
        if (socket == null) return;
        // Removing any earlier handler first keeps repeated on calls for one name from stacking
        // duplicate handlers.
        socket.off(eventName);
        socket.on(eventName, args -> {
            JSONObject data = new JSONObject();
            if (args != null && args.length > 0) {
                Object first = args[0];
                // A JSONObject payload is used as is, and any other non-null payload is parsed
                // from its string form. A missing payload or one that fails to parse, such as a
                // JSON array string, leaves the empty object.
                if (first instanceof JSONObject) data = (JSONObject) first;
                else if (first != null) {
                    try { data = new JSONObject(String.valueOf(first)); } catch (Exception ignored) {}
                }
            }
            // The listener is looked up when the event arrives, so it is the latest one stored for
            // that name.
            EventListener listener = listeners.get(eventName);
            if (listener != null) {
                JSONObject finalData = data;
                main.post(() -> listener.onEvent(finalData));
            }
        });
    }

    public void joinUser(String userId) {
        if (socket != null && userId != null && !userId.isEmpty()) socket.emit("join:user", userId);
    }

    public void joinTrip(String tripId) {
        if (socket != null && tripId != null && !tripId.isEmpty()) socket.emit("join:trip", tripId);
    }

    public void joinDrivers() {
        if (socket != null) socket.emit("join:drivers");
    }

    public boolean isConnected() { return socket != null && socket.connected(); }

    public void disconnect() {
        if (socket != null) {
            // Handlers are removed before disconnecting, so this disconnect does not reach the
            // state listener.
            socket.off();
            socket.disconnect();
            socket.close();
            socket = null;
        }
    }
}
