/*
 * Capacitor plugin that exposes the projector receiver to JavaScript. Its methods start or stop
 * the receiver service and check calibration, palette and highlight arguments before forwarding
 * them to static ProjectorReceiverService calls. Receiver calls resolve with the
 * ProjectorReceiverStore status, and update calls resolve with the update manager's status. While
 * loaded, the plugin is attached to ProjectorReceiverBridge, and each emit method reposts to the
 * main looper before notifying listeners.
 */
package com.zalvitro.cn.projector;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "ProjectorReceiver")
public class ProjectorReceiverPlugin extends Plugin {

    private static final String TAG = "ProjectorReceiverPlugin";
    /**
     * Main-looper handler, so listener notifications run on the main thread whichever thread
     * emits.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        // Attaching on load makes bridge emits reach this instance; handleOnDestroy detaches it
        // again.
        ProjectorReceiverBridge.attach(this);
    }

    @Override
    protected void handleOnDestroy() {
        ProjectorReceiverBridge.detach(this);
        super.handleOnDestroy();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // On each app resume the update manager gets a chance to react, after the base plugin's
        // own resume handling.
        ProjectorUpdateManager.getInstance(getContext()).handleResume();
    }

    @PluginMethod
    public void start(PluginCall call) {
        Context context = getContext().getApplicationContext();
        Intent intent = new Intent(context, ProjectorReceiverService.class);
        intent.setAction("com.zalvitro.projector.receiver.START");
        try {
            // Android 8.0 and later require startForegroundService to start a service that must
            // run in the foreground; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
            Log.i(TAG, "[INTENT: plugin-start] [STATE: dispatched] [NEXT: service-start]");
            call.resolve(ProjectorReceiverStore.statusJson());
        } catch (RuntimeException error) {
            Log.w(TAG, "[INTENT: plugin-start] [STATE: failed] [NEXT: surface-error]", error);
            call.reject("启动投影仪接收服务失败", error);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context context = getContext().getApplicationContext();
        Intent intent = new Intent(context, ProjectorReceiverService.class);
        intent.setAction(ProjectorReceiverService.ACTION_STOP);
        // The stop action is delivered as a service command, so the service handles its own
        // shutdown. The status resolved right after may not reflect that yet, because startService
        // is asynchronous.
        context.startService(intent);
        call.resolve(ProjectorReceiverStore.statusJson());
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(ProjectorReceiverStore.statusJson());
    }

    @PluginMethod
    public void closeActiveClient(PluginCall call) {
        ProjectorReceiverService.closeActiveClient(
                call.getString("reason", "plugin-request")
        );
        call.resolve(ProjectorReceiverStore.statusJson());
    }

    @PluginMethod
    public void setCalibrationMode(PluginCall call) {
        // A missing active flag is treated as false; the three grid integers are passed on as
        // possibly null Integers without checks here.
        ProjectorReceiverService.setCalibrationMode(
                Boolean.TRUE.equals(call.getBoolean("active", false)),
                call.getInt("boardSize"),
                call.getInt("gridCols"),
                call.getInt("gridRows")
        );
        call.resolve(ProjectorReceiverStore.statusJson());
    }

    @PluginMethod
    public void setControlMenuMode(PluginCall call) {
        ProjectorReceiverStore.setControlMenuOpen(
                Boolean.TRUE.equals(call.getBoolean("open", false))
        );
        call.resolve(ProjectorReceiverStore.statusJson());
    }

    @PluginMethod
    public void setCalibrationState(PluginCall call) {
        // A missing profileKey becomes an empty string, which the pattern below rejects.
        String profileKey = call.getString("profileKey", "").trim();
        Double cellFillScale = call.getDouble("cellFillScale");
        Double pointX = call.getDouble("pointX");
        Double pointY = call.getDouble("pointY");
        Integer activeCorner = call.getInt("activeCorner");
        Integer revision = call.getInt("revision");
        Integer lastCommandId = call.getInt("lastCommandId");
        // Accepted values are a profile key such as 52x52 or 120x200 with two or three digits per
        // side, a finite cellFillScale from 0.4 to 1.0, finite pointX and pointY with no range
        // limit, a corner index from 0 to 3 and a non-negative revision. Any failure rejects
        // before the service is touched.
        if (!profileKey.matches("[0-9]{2,3}x[0-9]{2,3}")
                || cellFillScale == null || !Double.isFinite(cellFillScale)
                || cellFillScale < 0.4 || cellFillScale > 1.0
                || pointX == null || !Double.isFinite(pointX)
                || pointY == null || !Double.isFinite(pointY)
                || activeCorner == null || activeCorner < 0 || activeCorner > 3
                || revision == null || revision < 0) {
            call.reject("无效的投影校准状态");
            return;
        }
        ProjectorReceiverService.setCalibrationState(
                profileKey,
                Boolean.TRUE.equals(call.getBoolean("calibrated", false)),
                Boolean.TRUE.equals(call.getBoolean("verified", false)),
                cellFillScale,
                activeCorner,
                pointX,
                pointY,
                revision,
                lastCommandId == null || lastCommandId <= 0 ? null : lastCommandId
        );
        call.resolve(ProjectorReceiverStore.statusJson());
    }

    @PluginMethod
    public void setPaletteScale(PluginCall call) {
        Double scale = call.getDouble("scale");
        // The scale must be finite and between 0.5 and 2.0 inclusive; NaN fails isFinite.
        if (scale == null || !Double.isFinite(scale) || scale < 0.5 || scale > 2.0) {
            call.reject("无效的图例缩放比例");
            return;
        }
        ProjectorReceiverService.setPaletteScale(scale);
        call.resolve(ProjectorReceiverStore.statusJson());
    }

    @PluginMethod
    public void sendRemoteHighlightStep(PluginCall call) {
        String direction = call.getString("direction", "");
        // The colour code is trimmed and upper-cased before the check, so " a1 " becomes "A1".
        // Direction is compared exactly, so "Next" is rejected.
        String colorCode = call.getString("colorCode", "").trim().toUpperCase(Locale.US);
        if (!"previous".equals(direction) && !"next".equals(direction)) {
            call.reject("无效的色号切换方向");
            return;
        }
        if (!colorCode.matches("[0-9A-Z_-]{1,12}")) {
            call.reject("无效的目标色号");
            return;
        }
        Double requestedSeq = call.getDouble("highlightSeq");
        // A missing or negative sequence becomes -1, and fractional values are truncated, so 7.9
        // becomes 7.
        long highlightSeq = requestedSeq == null || requestedSeq < 0 ? -1 : requestedSeq.longValue();
        // A false result means the service did not apply the step, and it is reported as the code
        // being absent from the current pattern.
        if (!ProjectorReceiverService.sendRemoteHighlightStep(direction, colorCode, highlightSeq)) {
            call.reject("目标色号不在当前投影图纸中");
            return;
        }
        call.resolve(ProjectorReceiverStore.statusJson());
    }

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        ProjectorUpdateManager manager = ProjectorUpdateManager.getInstance(getContext());
        // Resolves with the manager's status as soon as the call returns. Later changes can be
        // pushed as updateStatusChanged events.
        manager.checkForUpdate();
        call.resolve(manager.statusJson());
    }

    @PluginMethod
    public void startUpdate(PluginCall call) {
        ProjectorUpdateManager manager = ProjectorUpdateManager.getInstance(getContext());
        manager.startUpdate();
        call.resolve(manager.statusJson());
    }

    @PluginMethod
    public void getUpdateStatus(PluginCall call) {
        call.resolve(ProjectorUpdateManager.getInstance(getContext()).statusJson());
    }

    public void emitStatus(JSObject payload) {
        // The true flag makes Capacitor retain the event until a listener consumes it, so an event
        // fired before JavaScript subscribes is kept for it.
        mainHandler.post(() -> notifyListeners("statusChanged", payload, true));
    }

    public void emitFrameImage(JSObject payload) {
        mainHandler.post(() -> notifyListeners("frameImage", payload, true));
    }

    public void emitFrame(JSObject payload) {
        mainHandler.post(() -> notifyListeners("frame", payload, true));
    }

    public void emitRemoteKey(JSObject payload) {
        mainHandler.post(() -> notifyListeners("remoteKey", payload, true));
    }

    public void emitPhoneControl(JSObject payload) {
        mainHandler.post(() -> notifyListeners("phoneControl", payload, true));
    }

    public void emitUpdateStatus(JSObject payload) {
        mainHandler.post(() -> notifyListeners("updateStatusChanged", payload, true));
    }
}
