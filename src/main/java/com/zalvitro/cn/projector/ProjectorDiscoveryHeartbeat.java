/*
 * Announces this device as a projector receiver by POSTing a small JSON heartbeat to a fixed HTTP
 * endpoint every 15 seconds while started. start creates a single-thread scheduler, trigger queues
 * an extra immediate send on that same thread, and stop shuts it down. All three are synchronized
 * on the instance, so the executor field changes atomically. Each payload carries a persisted
 * instance id plus the local IP and port from ProjectorReceiverStore.
 */
package com.zalvitro.cn.projector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ProjectorDiscoveryHeartbeat {

    private static final String TAG = "ProjectorDiscovery";
    private static final String ENDPOINT = "https://projector-service.example/api/projector/receivers/heartbeat";
    private static final String PREFERENCES = "projector_receiver";
    private static final String INSTANCE_ID_KEY = "discovery_instance_id";
    private final Context context;
    private final String instanceId;
    private ScheduledExecutorService executor;
    /**
     * Set after a success has been logged, so a healthy streak logs only once; any rejection,
     * exception or stop clears it so the next success logs again.
     */
    private boolean onlineLogged = false;

    ProjectorDiscoveryHeartbeat(Context context) {
        // The application context is kept so the long-lived scheduler thread does not keep a
        // shorter-lived context reachable.
        this.context = context.getApplicationContext();
        instanceId = getOrCreateInstanceId();
    }

    synchronized void start() {
        // Repeated start calls do nothing while a live executor exists.
        if (executor != null && !executor.isShutdown()) return;
        executor = Executors.newSingleThreadScheduledExecutor();
        // There is no initial delay, and each 15 seconds counts from the end of a send, so a slow
        // request pushes the next one back instead of overlapping it.
        executor.scheduleWithFixedDelay(this::sendHeartbeat, 0L, 15L, TimeUnit.SECONDS);
    }

    synchronized void trigger() {
        // Ignored when not started, so trigger never creates a scheduler by itself.
        if (executor == null || executor.isShutdown()) return;
        executor.execute(this::sendHeartbeat);
    }

    synchronized void stop() {
        if (executor != null) executor.shutdownNow();
        executor = null;
        onlineLogged = false;
    }

    private void sendHeartbeat() {
        String ip = ProjectorReceiverStore.getLocalIp();
        // With no usable local address there is nothing to announce, so this tick is skipped
        // without touching onlineLogged.
        if (ip == null || ip.isEmpty()) return;
        HttpURLConnection connection = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("instanceId", instanceId);
            payload.put("ip", ip);
            payload.put("port", ProjectorReceiverStore.PORT);
            payload.put("protocol", "zalvitro-projector-ws");
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(3500);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Connection", "close");
            connection.setDoOutput(true);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body);
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                if (!onlineLogged) {
                    onlineLogged = true;
                    Log.i(TAG, "[INTENT: heartbeat] [STATE: online] [NEXT: auto-discover] endpoint=" + ip + ":" + ProjectorReceiverStore.PORT);
                }
            } else {
                onlineLogged = false;
                Log.w(TAG, "[INTENT: heartbeat] [STATE: rejected] [NEXT: retry] status=" + status);
            }
        } catch (Throwable error) {
            onlineLogged = false;
            Log.w(TAG, "[INTENT: heartbeat] [STATE: failed] [NEXT: retry] message=" + error.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private String getOrCreateInstanceId() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String existing = preferences.getString(INSTANCE_ID_KEY, "");
        // A stored id of 16 or more characters is reused. Otherwise a fresh 32-character hex UUID
        // without dashes replaces it and is saved asynchronously by apply.
        if (existing != null && existing.length() >= 16) return existing;
        String next = UUID.randomUUID().toString().replace("-", "");
        preferences.edit().putString(INSTANCE_ID_KEY, next).apply();
        return next;
    }
}
