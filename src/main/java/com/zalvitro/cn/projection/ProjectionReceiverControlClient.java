/*
 * Sends one set_highlight message per call over a new WebSocket to the receiver's /control path,
 * then waits for an ack that echoes the message's random id. The calling thread blocks for up to
 * TIMEOUT_MS to connect and up to TIMEOUT_MS again for the ack. Every failure is reported as
 * false, and a created socket is closed on every path.
 */
package com.zalvitro.cn.projection;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Tells the projector's receiver which colour to highlight, over its WebSocket control path. */
final class ProjectionReceiverControlClient {
    private static final String TAG = "ProjectionReceiverCtl";
    private static final long TIMEOUT_MS = 3000L;

    private ProjectionReceiverControlClient() {
    }

    /** True once the receiver acknowledged the set_highlight message within the timeout. */
    static boolean sendSetHighlight(String ip, int port, String colorCode) {
        // The id ties the ack to this message; acks for other ids, and text that is not JSON, are
        // ignored.
        String id = UUID.randomUUID().toString();
        CountDownLatch acknowledged = new CountDownLatch(1);
        WebSocketClient client;
        try {
            // An address that does not form a valid URI throws here, and the call returns false.
            client = new WebSocketClient(new URI("ws://" + ip + ":" + port + "/control")) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                }

                @Override
                public void onMessage(String text) {
                    try {
                        JSONObject message = new JSONObject(text);
                        if ("ack".equals(message.optString("type")) && id.equals(message.optString("id"))) {
                            // Runs on the client's own thread and releases the await below.
                            acknowledged.countDown();
                        }
                    } catch (JSONException ignored) {
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                }

                @Override
                public void onError(Exception error) {
                    Log.w(TAG, "[INTENT: set_highlight] [STATE: socket_error] message=" + error.getMessage());
                }
            };
        } catch (Exception e) {
            return false;
        }
        try {
            // False when no connection opens within 3000 ms, for example when the receiver is not
            // running.
            if (!client.connectBlocking(TIMEOUT_MS, TimeUnit.MILLISECONDS)) return false;
            client.send(new JSONObject().put("type", "set_highlight").put("id", id)
                    .put("colorCode", colorCode).toString());
            // A timeout gives false even if the receiver applies the highlight later.
            return acknowledged.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the wait cleared.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            client.close();
        }
    }
}
