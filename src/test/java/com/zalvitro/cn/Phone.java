/*
 * Connects to the projector's WebSocket server on loopback and queues each incoming message as
 * JSON. Tests call next to wait for a message of a given type, and read closeReason after the
 * server closes the link.
 */
package com.zalvitro.cn;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A phone on the projector link: a real WebSocket client on loopback. */
public final class Phone extends WebSocketClient {
    /**
     * Filled on the client's socket thread and drained by next.
     */
    public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    public volatile String closeReason;

    public Phone(int port, String path) throws Exception {
        super(new URI("ws://127.0.0.1:" + port + path));
    }

    public static Phone connect(int port, String path) throws Exception {
        Phone phone = new Phone(port, path);
        // Waits up to 5 seconds for the handshake.
        phone.connectBlocking(5, TimeUnit.SECONDS);
        return phone;
    }

    /** The next message the projector sends, skipping acknowledgements. */
    public JSONObject next(String type) throws InterruptedException {
        // Polls in 100 ms steps for 5 seconds; messages of other types are taken off the queue and
        // lost.
        long deadline = System.currentTimeMillis() + 5000L;
        while (System.currentTimeMillis() < deadline) {
            JSONObject message = received.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && type.equals(message.optString("type"))) return message;
        }
        throw new AssertionError("no " + type + " message");
    }

    @Override public void onOpen(ServerHandshake handshake) {}

    @Override public void onMessage(String message) {
        try {
            // Non-JSON input raises the error on the socket thread.
            received.add(new JSONObject(message));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Override public void onClose(int code, String reason, boolean remote) {
        // Kept for tests that check why the link was closed.
        closeReason = reason;
    }

    @Override public void onError(Exception error) {}
}
