/*
 * Keeps one process-wide snapshot of the projector receiver's state in static fields: network
 * address, server and client status, frame counters, last event and error, and calibration values.
 * Every method that reads or writes them locks on the class, so network, frame and UI callers can
 * use it from any thread. Setters and record methods update the fields as events arrive, and
 * statusJson reads them back as one JSON object. The phase is derived from the other fields:
 * "calibrating" holds until setCalibrating(false) or clearProjection; otherwise it is "projecting"
 * when a client is connected or a frame has been seen, else "pair".
 */
package com.zalvitro.cn.projector;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProjectorReceiverStore {
    public static final String NAME = "拼豆大王投影仪";
    /**
     * PORT and NAME are also written into the pairing payload, so a sender reading that payload
     * learns where to connect and what to show.
     */
    public static final int PORT = 17877;
    public static final String PATH = "/control";

    private static String localIp;
    /**
     * Only the values "pair", "projecting" and "calibrating" are ever assigned here.
     */
    private static String phase = "pair";
    private static boolean running;
    private static boolean clientConnected;
    private static String lastEvent = "boot";
    private static int rawMessageCount;
    private static int frameImageCount;
    private static int frameCount;
    private static int decodeFailCount;
    /**
     * Epoch milliseconds of the most recent frame or frame image; null until the first one
     * arrives.
     */
    private static Long lastFrameAt;
    private static String lastError;
    private static boolean projectionAvailable;
    private static boolean controlMenuOpen;
    private static String calibrationProfileKey;
    private static boolean calibrationCalibrated;
    private static boolean calibrationVerified;
    /**
     * Defaults to 1 so the fill scale has a usable value before any calibration state is received.
     */
    private static double calibrationCellFillScale = 1;
    private static int calibrationActiveCorner;
    private static double calibrationPointX;
    private static double calibrationPointY;
    private static int calibrationRevision;
    /**
     * Boxed so null can mean no command id is known; in that case the key is left out of the JSON.
     */
    private static Integer calibrationLastCommandId;

    private ProjectorReceiverStore() {}

    public static synchronized void setRunning(boolean value, String event) {
        running = value;
        lastEvent = event;
        // Starting clears any stale error, while stopping keeps the last error visible in status.
        if (value) lastError = null;
    }

    public static synchronized void setLocalIp(String value) {
        localIp = value;
        // With a null address, statusJson also reports pairPayload as null, so pairing cannot be
        // offered without a network.
        lastEvent = value == null ? "network-lost" : "network-ip";
    }

    public static synchronized void setClientConnected(boolean value, String event) {
        clientConnected = value;
        // A client connecting or leaving does not interrupt calibration.
        if (!"calibrating".equals(phase)) {
            // For example, a client disconnecting after a frame arrived leaves the phase at
            // "projecting" because projectionAvailable is still true.
            phase = value || projectionAvailable ? "projecting" : "pair";
        }
        lastEvent = event;
        if (value) lastError = null;
    }

    public static synchronized void setCalibrating(boolean calibrating, String event) {
        // Leaving calibration applies the same rule as setClientConnected to choose between
        // "projecting" and "pair".
        phase = calibrating ? "calibrating" : (clientConnected || projectionAvailable ? "projecting" : "pair");
        lastEvent = event;
    }

    public static synchronized boolean isCalibrating() {
        return "calibrating".equals(phase);
    }

    public static synchronized String getPhase() {
        return phase;
    }

    public static synchronized void setControlMenuOpen(boolean open) {
        controlMenuOpen = open;
        lastEvent = open ? "control-menu-open" : "control-menu-close";
    }

    public static synchronized boolean isControlMenuOpen() {
        return controlMenuOpen;
    }

    public static synchronized void setCalibrationState(String profileKey, boolean calibrated, boolean verified, double cellFillScale, int activeCorner, double pointX, double pointY, int revision, Integer lastCommandId) {
        // Drops updates older than the stored revision; an equal revision is still applied, so
        // repeats of the current state go through.
        if (revision < calibrationRevision) return;
        // For example, with stored key "a" and command id 5, an update for key "b" without an id
        // clears the id, while an update for key "a" without an id keeps 5.
        boolean resetCommandId = calibrationProfileKey == null || !calibrationProfileKey.equals(profileKey);
        calibrationProfileKey = profileKey;
        calibrationCalibrated = calibrated;
        calibrationVerified = verified;
        calibrationCellFillScale = cellFillScale;
        calibrationActiveCorner = activeCorner;
        calibrationPointX = pointX;
        calibrationPointY = pointY;
        calibrationRevision = revision;
        if (resetCommandId) calibrationLastCommandId = null;
        if (lastCommandId != null) calibrationLastCommandId = lastCommandId;
        lastEvent = "calibration-state";
    }

    public static synchronized void appendCalibrationState(JSONObject out) {
        // A JSONException is swallowed, so the fields put before the failure stay in out.
        try {
            out.put("calibrationProfileKey", calibrationProfileKey == null ? JSONObject.NULL : calibrationProfileKey);
            out.put("calibrationCalibrated", calibrationCalibrated);
            out.put("calibrationVerified", calibrationVerified);
            out.put("calibrationCellFillScale", calibrationCellFillScale);
            out.put("calibrationActiveCorner", calibrationActiveCorner);
            out.put("calibrationPointX", calibrationPointX);
            out.put("calibrationPointY", calibrationPointY);
            out.put("calibrationRevision", calibrationRevision);
            if (calibrationLastCommandId != null) out.put("calibrationLastCommandId", calibrationLastCommandId);
        } catch (JSONException ignored) {}
    }

    public static synchronized void recordRawMessage(String event) {
        rawMessageCount++;
        lastEvent = event;
    }

    public static synchronized void recordFrameImage() {
        frameImageCount++;
        // Any frame marks projection as available, which later keeps the phase at "projecting"
        // after the client disconnects.
        projectionAvailable = true;
        if (!"calibrating".equals(phase)) phase = "projecting";
        lastFrameAt = System.currentTimeMillis();
        lastEvent = "frame_image";
        lastError = null;
    }

    public static synchronized void recordFrame() {
        frameCount++;
        projectionAvailable = true;
        if (!"calibrating".equals(phase)) phase = "projecting";
        lastFrameAt = System.currentTimeMillis();
        lastEvent = "frame";
        lastError = null;
    }

    public static synchronized void recordDecodeFail(String error) {
        decodeFailCount++;
        lastEvent = "decode-fail";
        lastError = error;
    }

    public static synchronized void setError(String event, String error) {
        lastEvent = event;
        lastError = error;
    }

    public static synchronized void clearProjection(String event) {
        projectionAvailable = false;
        // Unlike the other phase updates, this one also replaces a "calibrating" phase.
        phase = clientConnected ? "projecting" : "pair";
        lastEvent = event;
    }

    public static synchronized JSObject statusJson() {
        JSObject out = new JSObject();
        out.put("running", running);
        out.put("localIp", localIp == null ? JSONObject.NULL : localIp);
        out.put("port", PORT);
        // The pairing payload is rebuilt from the current address on every call.
        out.put("pairPayload", localIp == null ? JSONObject.NULL : pairPayloadJson(localIp));
        out.put("clientConnected", clientConnected);
        out.put("phase", phase);
        out.put("lastEvent", lastEvent);
        out.put("rawMessageCount", rawMessageCount);
        out.put("frameImageCount", frameImageCount);
        out.put("frameCount", frameCount);
        out.put("decodeFailCount", decodeFailCount);
        out.put("lastFrameAt", lastFrameAt == null ? JSONObject.NULL : lastFrameAt);
        out.put("lastError", lastError == null ? JSONObject.NULL : lastError);
        out.put("projectionAvailable", projectionAvailable);
        // Writes the calibration fields into the same object, so one snapshot carries both
        // connection and calibration state.
        appendCalibrationState(out);
        return out;
    }

    public static synchronized boolean hasClient() {
        return clientConnected;
    }

    public static synchronized boolean hasProjection() {
        return projectionAvailable;
    }

    public static synchronized String getLocalIp() {
        return localIp;
    }

    private static JSONObject pairPayloadJson(String ip) {
        JSONObject out = new JSONObject();
        try {
            out.put("ip", ip);
            out.put("port", PORT);
            out.put("name", NAME);
            out.put("protocol", "zalvitro-projector-ws");
            out.put("version", 1);
        } catch (JSONException ignored) {}
        return out;
    }
}
