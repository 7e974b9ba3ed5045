/*
 * Runs on the projector as a foreground service that hosts a WebSocket server on
 * ProjectorReceiverStore.PORT. It announces the LAN address through ProjectorDiscoveryHeartbeat
 * and re-reads that address on network changes. The server, the one active phone, the last frame
 * and the highlight version are static and guarded by the class lock, so the static senders can
 * reach the phone from other classes while the service runs. Frames must pass
 * ProjectorHighlightVersionRule before they replace the current frame; other typed messages are
 * forwarded as phone controls and acknowledged. Each change is written to ProjectorReceiverStore
 * and then announced with ProjectorReceiverBridge.emitStatus.
 */
package com.zalvitro.cn.projector;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.zalvitro.cn.R;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

/**
 * Foreground service on the projector: the WebSocket server that one phone at a time connects to.
 * Frames from the phone reach the page through ProjectorReceiverBridge; calibration, palette and
 * highlight changes made on the projector go back to the phone.
 */
public class ProjectorReceiverService extends Service {
    /**
     * An intent with this action makes onStartCommand tear the receiver down and stop the service.
     */
    static final String ACTION_STOP = "com.zalvitro.projector.receiver.STOP";
    private static final String TAG = "ProjectorReceiverService";
    private static final String CHANNEL = "projector_receiver";
    private static final int NOTIFICATION = 17877;

    /**
     * Null while not running. startServer and stopReceiver set and clear it under the class lock.
     */
    private static ReceiverServer server;
    /**
     * At most one phone. onOpen replaces it, and onClose clears it only for the same connection.
     */
    private static WebSocket activeClient;
    /** The last accepted frame, and the highlight version (sequence, writer) the receiver holds. */
    private static JSONObject currentFrame;
    /**
     * -1 means no version yet; stopReceiver resets it together with the writer.
     */
    private static long receiverSeq = -1L;
    private static String receiverWriter = ProjectorHighlightVersionRule.RECEIVER_WRITER_ID;

    /**
     * Non-null exactly while the receiver is set up, so it also marks whether setup or teardown is
     * due.
     */
    private ProjectorDiscoveryHeartbeat heartbeat;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like ACTION_STOP.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopReceiver();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Called on every start, since a service started in the foreground must call
        // startForeground promptly.
        startForeground(NOTIFICATION, notification());
        // Setup runs once; later starts only renew the foreground notification. The address is
        // read before the heartbeat starts announcing.
        if (heartbeat == null) {
            heartbeat = new ProjectorDiscoveryHeartbeat(this);
            refreshLocalIp();
            startServer();
            heartbeat.start();
            watchNetwork();
        }
        // Like the overlay, the receiver is not recreated on its own; the page starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopReceiver();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private android.app.Notification notification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "投影仪接收服务", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_smart_board_notification)
                .setContentTitle(ProjectorReceiverStore.NAME)
                .setContentText("等待手机连接，端口 " + ProjectorReceiverStore.PORT)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * The class lock and the null check keep a second server from being created on the same port.
     * Address reuse lets a restart bind the port while the old socket lingers.
     */
    private static synchronized void startServer() {
        if (server != null) return;
        server = new ReceiverServer();
        server.setReuseAddr(true);
        server.start();
    }

    private void stopReceiver() {
        // Returns at once when already stopped, so onDestroy after ACTION_STOP does not repeat the
        // teardown.
        if (heartbeat == null) return;
        heartbeat.stop();
        heartbeat = null;
        if (networkCallback != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        // The server is taken and cleared under the lock but stopped outside it. This keeps
        // onClose, which takes the same lock, from waiting on the up-to-1000 ms stop.
        ReceiverServer stopping;
        synchronized (ProjectorReceiverService.class) {
            stopping = server;
            server = null;
            activeClient = null;
            // A new session starts without a frame, so the phone's versions count from scratch.
            currentFrame = null;
            receiverSeq = -1L;
            receiverWriter = ProjectorHighlightVersionRule.RECEIVER_WRITER_ID;
        }
        try {
            if (stopping != null) stopping.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Also removes the foreground notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Resets the store to disconnected, cleared, with no address and not running, then
        // announces it once.
        ProjectorReceiverStore.setClientConnected(false, "client-disconnected");
        ProjectorReceiverStore.clearProjection("projection-cleared");
        ProjectorReceiverStore.setLocalIp(null);
        ProjectorReceiverStore.setRunning(false, "receiver-stopped");
        ProjectorReceiverBridge.emitStatus();
        Log.i(TAG, "[INTENT: stop] [STATE: stopped] [NEXT: idle]");
    }

    private void watchNetwork() {
        // Both gaining and losing a network can change the interface list, so each one re-reads
        // the address.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                refreshLocalIp();
            }

            @Override
            public void onLost(Network network) {
                refreshLocalIp();
            }
        };
        getSystemService(ConnectivityManager.class)
                .registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
    }

    /** Records the LAN IPv4 address and announces it again when it changed. */
    private void refreshLocalIp() {
        String ip = lanIpv4();
        // An unchanged address, including null to null, emits nothing and does not re-announce.
        if (Objects.equals(ip, ProjectorReceiverStore.getLocalIp())) return;
        ProjectorReceiverStore.setLocalIp(ip);
        ProjectorReceiverBridge.emitStatus();
        // The local copy lets a concurrent stop null the field without breaking this call.
        ProjectorDiscoveryHeartbeat current = heartbeat;
        if (current != null) current.trigger();
    }

    /**
     * Returns the first IPv4 address that is not link-local, on an interface that is up and not
     * loopback, in enumeration order. For example, a 169.254 address is skipped. It returns null
     * when there is none or the enumeration fails.
     */
    private static String lanIpv4() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "[INTENT: local-ip] [STATE: failed] [NEXT: wait-network]", e);
        }
        return null;
    }

    static void closeActiveClient(String reason) {
        WebSocket client;
        // The connection is cleared before it is closed, so its onClose finds it no longer active
        // and returns early. Status is then set here only once.
        synchronized (ProjectorReceiverService.class) {
            client = activeClient;
            activeClient = null;
        }
        if (client == null) return;
        client.close(CloseFrame.NORMAL, reason);
        ProjectorReceiverStore.setClientConnected(false, "client-closed");
        ProjectorReceiverBridge.emitStatus();
    }

    static void setCalibrationMode(boolean active, Integer boardSize, Integer gridCols, Integer gridRows) {
        // Activation needs a supported board size; a rejection records an error, sends nothing and
        // leaves calibration as it was. Deactivation skips the check.
        if (active && (boardSize == null || !ProjectorBoardSize.isSupported(boardSize))) {
            ProjectorReceiverStore.setError("calibration-rejected", "不支持的底板尺寸");
            ProjectorReceiverBridge.emitStatus();
            return;
        }
        ProjectorReceiverStore.setCalibrating(active, active ? "calibration-start" : "calibration-stop");
        JSONObject message = message("calibration_mode");
        put(message, "active", active);
        // A null boxed value removes the key, so the phone receives only the sizes given.
        put(message, "boardSize", boardSize);
        put(message, "gridCols", gridCols);
        put(message, "gridRows", gridRows);
        sendToPhone(message);
        ProjectorReceiverBridge.emitStatus();
    }

    static void setCalibrationState(String profileKey, boolean calibrated, boolean verified, double cellFillScale,
            int activeCorner, double pointX, double pointY, int revision, Integer lastCommandId) {
        // The store is updated first, and the message is then filled from the stored state.
        ProjectorReceiverStore.setCalibrationState(profileKey, calibrated, verified, cellFillScale, activeCorner,
                pointX, pointY, revision, lastCommandId);
        JSONObject message = message("calibration_state");
        ProjectorReceiverStore.appendCalibrationState(message);
        sendToPhone(message);
        ProjectorReceiverBridge.emitStatus();
    }

    static void setPaletteScale(double scale) {
        // Forwarded only; the scale is not stored here.
        JSONObject message = message("palette_scale");
        put(message, "scale", scale);
        sendToPhone(message);
        ProjectorReceiverBridge.emitStatus();
    }

    /** False when the colour is not in the current frame; otherwise the receiver takes the next version. */
    static boolean sendRemoteHighlightStep(String direction, String colorCode, long highlightSeq) {
        JSONObject message = message("highlight_step");
        // The frame check and the version step run under the lock, so they cannot interleave with
        // handleFrame.
        synchronized (ProjectorReceiverService.class) {
            // Returns false without sending when the colour is not in the frame.
            if (!frameHasColor(currentFrame, colorCode)) return false;
            // The receiver takes the version from nextReceiverSeq and marks itself as its writer,
            // so a later phone frame must pass acceptsFrame against it.
            receiverSeq = ProjectorHighlightVersionRule.nextReceiverSeq(receiverSeq, highlightSeq);
            receiverWriter = ProjectorHighlightVersionRule.RECEIVER_WRITER_ID;
            put(message, "direction", direction);
            put(message, "colorCode", colorCode);
            put(message, "highlightSeq", receiverSeq);
            put(message, "highlightWriterId", receiverWriter);
        }
        sendToPhone(message);
        ProjectorReceiverBridge.emitStatus();
        return true;
    }

    private static boolean frameHasColor(JSONObject frame, String colorCode) {
        JSONArray codes = frame == null ? null : frame.optJSONArray("colorCodes");
        if (codes == null) return false;
        for (int index = 0; index < codes.length(); index++) {
            // Frame codes are trimmed and upper-cased with Locale.US before comparing. The
            // caller's code must already be in that form: " a1 " matches "A1" but not "a1".
            if (colorCode.equals(codes.optString(index).trim().toUpperCase(Locale.US))) return true;
        }
        return false;
    }

    private static void sendToPhone(JSONObject message) {
        WebSocket client;
        synchronized (ProjectorReceiverService.class) {
            client = activeClient;
        }
        // Dropped silently when no phone is connected or its socket is closed.
        if (client != null && client.isOpen()) client.send(message.toString());
    }

    private static JSONObject message(String type) {
        JSONObject message = new JSONObject();
        put(message, "type", type);
        return message;
    }

    /**
     * A JSONException, thrown for instance for a NaN or infinite double, is swallowed and the key
     * is left out.
     */
    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    private static void handleMessage(WebSocket connection, String text) {
        ProjectorReceiverStore.recordRawMessage("message");
        JSONObject message;
        try {
            // Text that is not JSON records a decode failure, announces it and stops there.
            message = new JSONObject(text);
        } catch (JSONException e) {
            ProjectorReceiverStore.recordDecodeFail("消息不是有效的 JSON");
            ProjectorReceiverBridge.emitStatus();
            return;
        }
        String type = message.optString("type");
        // frame and frame_image are handled here. Any other non-empty type goes to the page as a
        // phone control and is acknowledged on the same connection. An empty type is a decode
        // failure.
        if ("frame".equals(type)) {
            handleFrame(message);
        } else if ("frame_image".equals(type)) {
            handleFrameImage(message);
        } else if (!type.isEmpty()) {
            ProjectorReceiverBridge.emitPhoneControl(jsObject(message));
            JSONObject ack = message("ack");
            // The ack echoes the phone's id, omitted when absent, and names the type it answers.
            put(ack, "id", message.opt("id"));
            put(ack, "for", type);
            connection.send(ack.toString());
        } else {
            ProjectorReceiverStore.recordDecodeFail("消息缺少 type");
        }
        // Every parsed message ends with one status event, even when image decoding failed.
        ProjectorReceiverBridge.emitStatus();
    }

    private static void handleFrame(JSONObject frame) {
        // A frame without highlightSeq gets -1. If accepted, it replaces the current frame but
        // leaves the receiver's version as it was.
        long seq = frame.optLong("highlightSeq", -1L);
        String writer = frame.optString("highlightWriterId", null);
        synchronized (ProjectorReceiverService.class) {
            if (!ProjectorHighlightVersionRule.acceptsFrame(seq, writer, receiverSeq, receiverWriter)) {
                Log.i(TAG, "[INTENT: frame] [STATE: stale] [NEXT: drop] seq=" + seq + " receiverSeq=" + receiverSeq);
                return;
            }
            if (seq >= 0L) {
                receiverSeq = seq;
                // A missing writer counts as the legacy phone writer.
                receiverWriter = ProjectorHighlightVersionRule.normalizeWriter(
                        writer, ProjectorHighlightVersionRule.LEGACY_PHONE_WRITER_ID);
            }
            currentFrame = frame;
        }
        ProjectorReceiverStore.recordFrame();
        ProjectorReceiverBridge.emitFrame(jsObject(frame));
    }

    private static void handleFrameImage(JSONObject message) {
        byte[] bytes;
        try {
            // Malformed Base64 throws and counts as empty, as does a missing data field, which
            // decodes from "".
            bytes = Base64.decode(message.optString("data"), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length == 0) {
            ProjectorReceiverStore.recordDecodeFail("图片数据无法解码");
            return;
        }
        String mimeType = ProjectorMimeTypes.detect(bytes);
        ProjectorReceiverStore.recordFrameImage();
        JSObject payload = new JSObject();
        payload.put("mimeType", mimeType);
        payload.put("size", bytes.length);
        // Re-encoded with NO_WRAP so the data URL stays on one line.
        payload.put("dataUrl", "data:" + mimeType + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
        ProjectorReceiverBridge.emitFrameImage(payload);
    }

    private static JSObject jsObject(JSONObject value) {
        try {
            return new JSObject(value.toString());
        } catch (JSONException e) {
            // Falls back to an empty object, so emitters never receive null.
            return new JSObject();
        }
    }

    /** Accepts WebSocket connections on PATH only; the newest phone replaces an earlier one. */
    private static final class ReceiverServer extends WebSocketServer {
        ReceiverServer() {
            super(new InetSocketAddress(ProjectorReceiverStore.PORT));
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(
                WebSocket connection, Draft draft, ClientHandshake request) throws InvalidDataException {
            // The query string is dropped before comparing, for example "/x?a=1" compares "/x".
            // Other paths fail the handshake with a policy close.
            String path = request.getResourceDescriptor().split("\\?", 2)[0];
            if (!ProjectorReceiverStore.PATH.equals(path)) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "unknown path " + path);
            }
            return super.onWebsocketHandshakeReceivedAsServer(connection, draft, request);
        }

        @Override
        public void onStart() {
            ProjectorReceiverStore.setRunning(true, "receiver-started");
            ProjectorReceiverBridge.emitStatus();
            Log.i(TAG, "[INTENT: start] [STATE: listening] [NEXT: await-phone] port=" + getPort());
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            WebSocket previous;
            synchronized (ProjectorReceiverService.class) {
                previous = activeClient;
                activeClient = connection;
            }
            // The earlier phone is closed outside the lock. Its onClose then finds it is no longer
            // active and returns early.
            if (previous != null) previous.close(CloseFrame.NORMAL, "replaced");
            ProjectorReceiverStore.setClientConnected(true, "client-connected");
            ProjectorReceiverBridge.emitStatus();
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
            synchronized (ProjectorReceiverService.class) {
                // Closes of replaced or already cleared connections change nothing.
                if (activeClient != connection) return;
                activeClient = null;
            }
            ProjectorReceiverStore.setClientConnected(false, "client-disconnected");
            ProjectorReceiverBridge.emitStatus();
        }

        @Override
        public void onMessage(WebSocket connection, String text) {
            handleMessage(connection, text);
        }

        @Override
        public void onError(WebSocket connection, Exception error) {
            Log.w(TAG, "[INTENT: socket] [STATE: error] [NEXT: keep-listening]", error);
            // A null connection marks an error of the server itself rather than of one socket, and
            // only such errors are recorded.
            if (connection == null) {
                ProjectorReceiverStore.setError("server-error", String.valueOf(error.getMessage()));
                ProjectorReceiverBridge.emitStatus();
            }
        }
    }
}
