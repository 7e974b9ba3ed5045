package com.zalvitro.cn.projection;

import java.lang.ref.WeakReference;

/**
 * Static hand-off from the receiver and the overlay to whichever plugin instance is loaded. Every
 * emit is dropped while none is attached.
 */
final class ProjectionLiveActivityBridge {
    private static WeakReference<ProjectionLiveActivityPlugin> pluginRef = new WeakReference<>(null);

    private ProjectionLiveActivityBridge() {
    }

    static synchronized void attach(ProjectionLiveActivityPlugin plugin) {
        pluginRef = new WeakReference<>(plugin);
    }

    static synchronized void detach(ProjectionLiveActivityPlugin plugin) {
        if (pluginRef.get() == plugin) pluginRef = new WeakReference<>(null);
    }

    static void emitCompletion() {
        ProjectionLiveActivityPlugin plugin = pluginRef.get();
        if (plugin != null) plugin.emitCompletion();
    }

    /** A committed move also redraws the overlay, whose buttons carry the state they showed. */
    static void emitCurrentSelection() {
        ProjectionOverlayService.refreshIfRunning();
        ProjectionLiveActivityPlugin plugin = pluginRef.get();
        if (plugin != null) plugin.emitCurrentSelection();
    }

    static void emitOverlayState() {
        ProjectionLiveActivityPlugin plugin = pluginRef.get();
        if (plugin != null) plugin.emitOverlayState();
    }
}
