/*
 * Static relay that lets other code push events to JavaScript through the currently attached
 * ProjectorReceiverPlugin, which is held only weakly. Every emit is silently dropped when no
 * plugin is attached or the attached one has been collected.
 */
package com.zalvitro.cn.projector;

import com.getcapacitor.JSObject;

import java.lang.ref.WeakReference;

public final class ProjectorReceiverBridge {
    /**
     * The reference is weak so the static field does not keep a destroyed plugin alive. It starts
     * as an empty reference rather than null, so get() is always callable.
     */
    private static WeakReference<ProjectorReceiverPlugin> pluginRef = new WeakReference<>(null);

    private ProjectorReceiverBridge() {
    }

    public static synchronized void attach(ProjectorReceiverPlugin plugin) {
        pluginRef = new WeakReference<>(plugin);
    }

    public static synchronized void detach(ProjectorReceiverPlugin plugin) {
        // Clears only when the caller is the attached plugin, so a stale plugin's destroy cannot
        // detach a newer one.
        if (pluginRef.get() == plugin) pluginRef = new WeakReference<>(null);
    }

    public static void emitStatus() {
        // Reading the reference once into a local means a concurrent detach cannot empty it
        // between the null check and the call.
        ProjectorReceiverPlugin plugin = pluginRef.get();
        if (plugin != null) plugin.emitStatus(ProjectorReceiverStore.statusJson());
    }

    public static void emitFrameImage(JSObject payload) {
        ProjectorReceiverPlugin plugin = pluginRef.get();
        if (plugin != null) plugin.emitFrameImage(payload);
    }

    public static void emitFrame(JSObject payload) {
        ProjectorReceiverPlugin plugin = pluginRef.get();
        if (plugin != null) plugin.emitFrame(payload);
    }

    public static void emitUpdateStatus(JSObject payload) {
        ProjectorReceiverPlugin plugin = pluginRef.get();
        if (plugin != null) plugin.emitUpdateStatus(payload);
    }

    /**
     * Returns false when no plugin is attached, letting callers tell a delivered key from a
     * dropped one.
     */
    public static boolean emitRemoteKey(String key, int repeatCount) {
        ProjectorReceiverPlugin plugin = pluginRef.get();
        if (plugin == null) return false;
        JSObject payload = new JSObject();
        payload.put("key", key);
        payload.put("repeatCount", repeatCount);
        plugin.emitRemoteKey(payload);
        return true;
    }

    public static boolean emitPhoneControl(JSObject payload) {
        ProjectorReceiverPlugin plugin = pluginRef.get();
        if (plugin == null) return false;
        plugin.emitPhoneControl(payload);
        return true;
    }
}
