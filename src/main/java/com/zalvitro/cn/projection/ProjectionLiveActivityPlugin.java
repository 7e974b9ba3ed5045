/*
 * Exposes the phone's live colour session to the page. start and update save the colour list,
 * index, receiver address and progress through ProjectionActivityState, then call
 * ProjectionColorActionReceiver.refresh so it reads the new state, and answer with the stored
 * selection. load and handleOnDestroy attach and detach this instance in
 * ProjectionLiveActivityBridge, so events raised outside the page reach it as completionRequested,
 * selectionChanged and overlayStateChanged. The overlay runs as ProjectionOverlayService, and
 * showOverlay stays unanswered until that service reports back. end clears the stored state, the
 * notification and the overlay together.
 */
package com.zalvitro.cn.projection;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's live colour activity: the ongoing notification, the completion hand-shake with the
 * page and the floating overlay. Events flow back through ProjectionLiveActivityBridge.
 */
@CapacitorPlugin(name = "ProjectionLiveActivity")
public class ProjectionLiveActivityPlugin extends Plugin {
    /**
     * Main-thread handler. Listener events and the overlay's ResultReceiver answers are posted
     * here, so they reach the page one at a time and in posting order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        // Each load replaces the bridge's reference, so the newest instance receives every later
        // event.
        ProjectionLiveActivityBridge.attach(this);
    }

    @Override
    protected void handleOnDestroy() {
        // The bridge forgets this instance only if it is still the attached one. A stale instance
        // destroyed after a newer load therefore does not cut off the newer one.
        ProjectionLiveActivityBridge.detach(this);
        super.handleOnDestroy();
    }

    @PluginMethod
    public void start(PluginCall call) {
        // start does no setup of its own; the first update is the start.
        update(call);
    }

    @PluginMethod
    public void update(PluginCall call) {
        Context context = getContext();
        JSObject progress = call.getObject("progress");
        // A missing array becomes a null list rather than an empty one. The exception is
        // completedColorCodes, which defaults to an empty array. receiverPort is read without a
        // default.
        ProjectionActivityState.save(
                context,
                call.getString("sourceKey"),
                strings(call.getArray("colorCodes")),
                strings(call.getArray("colorHexes")),
                integers(call.getArray("colorCounts")),
                call.getInt("currentIndex", 0),
                call.getString("receiverIp"),
                call.getInt("receiverPort"),
                progress,
                call.getString("completionContext"),
                strings(call.getArray("completedColorCodes", new JSArray())));
        // Runs after save, so the refresh works from the values just stored.
        ProjectionColorActionReceiver.refresh(context);
        // Answers with the selection as stored, which the page can compare with what it sent.
        call.resolve(selectionJson());
    }

    @PluginMethod
    public void end(PluginCall call) {
        // Clears the state first, then the notification, then the overlay.
        ProjectionActivityState.clear(getContext());
        ProjectionNotificationBuilder.cancel(getContext());
        ProjectionOverlayService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getCurrentSelection(PluginCall call) {
        call.resolve(selectionJson());
    }

    @PluginMethod
    public void acknowledgeCompletion(PluginCall call) {
        // A missing or null success counts as false; Boolean.TRUE.equals keeps a null from
        // unboxing.
        ProjectionActivityState.acknowledgeCompletion(getContext(), call.getString("actionId"),
                Boolean.TRUE.equals(call.getBoolean("success", false)));
        ProjectionColorActionReceiver.refresh(getContext());
        call.resolve(selectionJson());
    }

    @PluginMethod
    public void updateProgress(PluginCall call) {
        // When ProjectionActivityState rejects the progress, the call fails with invalid_progress
        // and nothing is refreshed.
        if (!ProjectionActivityState.updateProgress(getContext(), call.getString("sourceKey"),
                call.getString("completionContext"), call.getObject("progress"))) {
            call.reject("invalid_progress");
            return;
        }
        ProjectionColorActionReceiver.refresh(getContext());
        call.resolve();
    }

    @PluginMethod
    public void showOverlay(PluginCall call) {
        Context context = getContext();
        // Without overlay permission, opens the system settings page for this package and answers
        // showing false with permissionRequired true. The page must call showOverlay again once
        // the user grants it. A settings page that fails to open gives the same answer.
        if (!Settings.canDrawOverlays(context)) {
            Intent settings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(settings);
            } catch (RuntimeException ignored) {
            }
            call.resolve(new JSObject().put("showing", false).put("permissionRequired", true));
            return;
        }
        // The call is answered from the ResultReceiver on the main handler: result code 0 gives
        // showing true, and any other code gives false.
        Intent intent = new Intent(context, ProjectionOverlayService.class)
                .putExtra("generation", ProjectionOverlayService.generation())
                .putExtra("result", new ResultReceiver(mainHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data) {
                        // 0 reports a visible overlay.
                        call.resolve(new JSObject().put("showing", resultCode == 0));
                    }
                });
        String sourceKey = call.getString("sourceKey");
        // sourceKey and completionContext travel only when sourceKey is given; completionContext
        // then defaults to "".
        if (sourceKey != null) {
            intent.putExtra("sourceKey", sourceKey)
                    .putExtra("completionContext", call.getString("completionContext", ""));
        }
        // From Android O, a service started this way must call startForeground soon after, which
        // ProjectionOverlayService is expected to do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
        else context.startService(intent);
    }

    @PluginMethod
    public void hideOverlay(PluginCall call) {
        ProjectionOverlayService.stop(getContext());
        // The close runs on the main thread; answering behind it reports the hidden overlay.
        mainHandler.post(() -> call.resolve(overlayJson()));
    }

    @PluginMethod
    public void getOverlayState(PluginCall call) {
        // Reads ProjectionOverlayService.isShowing at call time.
        call.resolve(overlayJson());
    }

    void emitCompletion() {
        // Does nothing when no completion is pending or the entry cannot be converted.
        JSONObject pending = ProjectionActivityState.pendingCompletion(getContext());
        if (pending == null) return;
        JSObject payload;
        try {
            payload = JSObject.fromJSONObject(pending);
        } catch (JSONException e) {
            return;
        }
        // The true argument keeps the event for a listener that registers later.
        mainHandler.post(() -> notifyListeners("completionRequested", payload, true));
    }

    void emitCurrentSelection() {
        // The payload is built before the post, so the event carries the selection as it was at
        // emit time.
        JSObject payload = selectionJson();
        mainHandler.post(() -> notifyListeners("selectionChanged", payload, true));
    }

    void emitOverlayState() {
        JSObject payload = overlayJson();
        mainHandler.post(() -> notifyListeners("overlayStateChanged", payload, true));
    }

    private JSObject selectionJson() {
        ProjectionActivityState.Selection selection = ProjectionActivityState.currentSelection(getContext());
        JSObject out = new JSObject();
        // An empty object means there is no selection.
        if (selection == null) return out;
        return out.put("sourceKey", selection.sourceKey)
                .put("colorCode", selection.colorCode)
                .put("currentIndex", selection.currentIndex)
                .put("revision", selection.revision);
    }

    private JSObject overlayJson() {
        return new JSObject().put("showing", ProjectionOverlayService.isShowing());
    }

    /**
     * Each entry goes through optString with a null fallback. A null array yields null, not an
     * empty list.
     */
    private static List<String> strings(JSArray values) {
        if (values == null) return null;
        List<String> out = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) out.add(values.optString(index, null));
        return out;
    }

    /**
     * Entries that do not read as numbers become -1; for example [3, "x"] gives [3, -1].
     */
    private static List<Integer> integers(JSArray values) {
        if (values == null) return null;
        List<Integer> out = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) out.add(values.optInt(index, -1));
        return out;
    }
}
