/*
 * Runs a foreground service that keeps a draggable control panel floating above other apps and
 * ties it to the shared projection state. A start command posts the notification and checks
 * overlay permission. It also checks that the request still matches the current generation and
 * completion session. It then adds the panel window once and renders it; later starts only
 * re-render. Panel taps come back through the Actions callbacks, which either broadcast colour
 * changes and completions or reposition and resize the window. A static generation counter and the
 * static instance let other classes stop or refresh the overlay.
 */
package com.zalvitro.cn.projection;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.zalvitro.cn.MainActivity;
import com.zalvitro.cn.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** System overlay foreground service. */
public final class ProjectionOverlayService extends Service implements ProjectionOverlayView.Actions {
    private static final String CHANNEL = "beading_overlay";
    private static final int NOTIFICATION = 1111687170;
    private static final String STOP = "com.zalvitro.cn.projection.STOP_OVERLAY";
    /**
     * Raised by every stop and close; a start intent carrying an older generation extra is
     * refused, so a start requested before a stop cannot bring the panel back.
     */
    private static final AtomicInteger generation = new AtomicInteger();
    /**
     * Set only after the panel window is added and cleared in removePanel; static readers copy it
     * to a local once because it can change between reads.
     */
    private static volatile ProjectionOverlayService instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WindowManager windows; private WindowManager.LayoutParams layout; private ProjectionOverlayView panel;

    static int generation() { return generation.get(); }
    static boolean isShowing() { ProjectionOverlayService current = instance; return current != null && current.panel != null; }
    /**
     * Posts to the main looper because render touches views; does nothing when no service is
     * running.
     */
    static void refreshIfRunning() { ProjectionOverlayService current = instance; if (current != null) current.main.post(current::render); }

    static void stop(Context context) {
        // Raised before anything else, so a start already queued with the old generation fails
        // even when no instance exists yet.
        generation.incrementAndGet();
        ProjectionOverlayService current = instance;
        if (current != null) current.close(); else context.stopService(new Intent(context, ProjectionOverlayService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or the notification's stop action closes instead of showing anything.
        if (intent == null || STOP.equals(intent.getAction())) { close(); return START_NOT_STICKY; }
        ResultReceiver resultReceiver = intent.getParcelableExtra("result");
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "拼豆悬浮窗", NotificationManager.IMPORTANCE_LOW));
            }
            PendingIntent open = PendingIntent.getActivity(this, 20,
                    new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE);
            PendingIntent stop = PendingIntent.getService(this, 21,
                    new Intent(this, ProjectionOverlayService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);
            // Entering the foreground happens before any check that can throw; every failure then
            // reaches close in the catch block, which takes the notification down again.
            startForeground(NOTIFICATION, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_projection_notification).setContentTitle("拼豆悬浮窗已开启")
                    .setContentText("可在其他应用上方切换色号，点击返回拼豆").setContentIntent(open).setOngoing(true)
                    .setOnlyAlertOnce(true).addAction(0, "关闭悬浮窗", stop).build());
            if (!Settings.canDrawOverlays(this)) throw new IllegalStateException("overlay_permission_missing");
            // Only checked when the caller supplied a generation: a request made at generation 4,
            // after a stop raised it to 5, is rejected.
            if (intent.hasExtra("generation") && intent.getIntExtra("generation", -1) != generation()) {
                throw new IllegalStateException("overlay_session_ended");
            }
            JSONObject completion = ProjectionActivityState.completionState(this);
            // When a sourceKey is supplied, both it and completionContext must match the stored
            // completion state; a missing state also rejects the request.
            if (intent.hasExtra("sourceKey") && (completion == null || !completion.optString("sourceKey")
                    .equals(intent.getStringExtra("sourceKey")) || !completion.optString("completionContext")
                    .equals(intent.getStringExtra("completionContext")))) {
                throw new IllegalStateException("overlay_session_changed");
            }
            // The window is added only once per service instance; repeated starts skip straight to
            // render.
            if (panel == null) {
                windows = getSystemService(WindowManager.class);
                layout = new WindowManager.LayoutParams(width(), WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                // Initial position is 12dp from the left and 96dp from the top; move later clamps
                // it to the screen.
                layout.gravity = Gravity.TOP | Gravity.LEFT; layout.x = dp(12); layout.y = dp(96);
                panel = new ProjectionOverlayView(this, this);
                // Whenever the panel's size changes, for example after collapsing or new text,
                // move(0, 0) re-clamps the window so it stays on screen.
                panel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
                    if (r - l != orr - ol || b - t != ob - ot) move(0, 0);
                });
                windows.addView(panel, layout);
            }
            // instance is published before the result is sent so isShowing can see this panel.
            instance = this; render();
            // 0 reports a visible overlay, 1 reports that it could not be shown.
            if (resultReceiver != null) resultReceiver.send(isShowing() ? 0 : 1, null);
            ProjectionLiveActivityBridge.emitOverlayState();
            Log.i("ProjectionOverlay", "event=start state=" + (isShowing() ? "shown" : "cancelled") + " sdk=" + Build.VERSION.SDK_INT);
        } catch (RuntimeException failure) {
            // Any runtime failure, including the three state checks above, tears down the partial
            // window and reports 1.
            Log.w("ProjectionOverlay", "event=start state=failed type=" + failure.getClass().getSimpleName());
            close();
            if (resultReceiver != null) resultReceiver.send(1, null);
        }
        return START_NOT_STICKY;
    }

    private void render() {
        if (panel == null) return;
        if (!Settings.canDrawOverlays(this)) { close(); return; }
        // All three reads happen under one lock on ProjectionActivityState.class, so code
        // synchronizing on that class cannot change the state between them.
        synchronized (ProjectionActivityState.class) {
            ProjectionActivityState.ProposedChange current = ProjectionActivityState.proposedChange(this, 0);
            ProjectionActivityState.ProposedChange prev = ProjectionActivityState.proposedChange(this, -1);
            ProjectionActivityState.ProposedChange nxt = ProjectionActivityState.proposedChange(this, 1);
            // Neighbours are passed only when their changed flag is set; otherwise the panel shows
            // plain previous and next labels.
            panel.render(current, prev != null && prev.changed ? prev : null, nxt != null && nxt.changed ? nxt : null);
        }
    }

    @Override public void select(int direction, ProjectionActivityState.ProposedChange change) {
        // Carries the stateToken of the change the panel was rendered with, so the receiver gets
        // the state the tap was made against.
        sendBroadcast(new Intent(this, ProjectionColorActionReceiver.class)
                .setAction(ProjectionColorActionReceiver.ACTION_CHANGE_COLOR)
                .putExtra(ProjectionColorActionReceiver.EXTRA_DIRECTION, direction < 0
                        ? ProjectionColorActionReceiver.DIRECTION_PREVIOUS : ProjectionColorActionReceiver.DIRECTION_NEXT)
                .putExtra("overlayStateToken", change.stateToken));
    }

    @Override public void complete(String context, String code) {
        Log.i("ProjectionOverlay", "event=complete_requested next=await_business_confirmation");
        sendBroadcast(new Intent(this, ProjectionColorActionReceiver.class)
                .setAction(ProjectionColorActionReceiver.ACTION_COMPLETE).putExtra("context", context)
                .putExtra("colorCode", code));
    }

    @Override public void setCollapsed(boolean collapsed) {
        if (panel == null || panel.isCollapsed() == collapsed) return;
        // The panel is switched first because width() reads its collapsed flag; move then
        // re-clamps for the new width.
        panel.setCollapsed(collapsed); layout.width = width(); move(0, 0);
        Log.i("ProjectionOverlay", "event=resize state=" + (collapsed ? "capsule" : "expanded"));
    }

    @Override public void move(int dx, int dy) {
        if (panel == null) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Clamps x into [0, screen width minus window width]: at 1080px wide with an 840px window,
        // 300 becomes 240 and -20 becomes 0. The inner max keeps the bound at 0 when the window is
        // wider than the screen.
        layout.x = Math.max(0, Math.min(layout.x + dx, Math.max(0, metrics.widthPixels - layout.width)));
        // Same clamp for y, keeping an extra 32dp margin above the bottom edge.
        layout.y = Math.max(0, Math.min(layout.y + dy, Math.max(0, metrics.heightPixels - panel.getHeight() - dp(32))));
        // If the window can no longer be updated, the whole overlay is closed.
        try { windows.updateViewLayout(panel, layout); } catch (RuntimeException failure) { Log.w("ProjectionOverlay", "event=move state=failed"); close(); }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen width can change with the configuration, so width and position are recomputed.
        if (panel != null) { layout.width = width(); move(0, 0); }
    }

    /**
     * Rounds to whole pixels: at density 2.75, dp(12) is 33.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * The 120dp capsule or 280dp panel, capped at screen width minus 24dp: at density 3 on a 720px
     * screen, min(840, 648) gives 648. Before the panel exists the expanded width is used.
     */
    private int width() { return Math.min(dp(panel != null && panel.isCollapsed() ? 120 : 280),
            getResources().getDisplayMetrics().widthPixels - dp(24)); }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void close() {
        // Calls from other threads are re-posted to the main looper, where window and view changes
        // must run.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::close); return; }
        // Raising the generation here invalidates start requests issued before this close.
        generation.incrementAndGet();
        removePanel(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    @Override public void onTaskRemoved(Intent rootIntent) { close(); }
    /**
     * Removes the window even when the service is destroyed without going through close.
     */
    @Override public void onDestroy() { removePanel(); super.onDestroy(); }

    private void removePanel() {
        // Drops any pending posted render or close so none runs against a removed panel.
        main.removeCallbacksAndMessages(null);
        if (panel != null) {
            // removeViewImmediate throws IllegalArgumentException for a view that is no longer
            // attached; that case is ignored.
            try { windows.removeViewImmediate(panel); } catch (IllegalArgumentException ignored) {}
            panel = null; Log.i("ProjectionOverlay", "event=close state=removed");
        }
        // Only clears the static reference if it still points here, leaving a newer instance
        // alone.
        if (instance == this) instance = null;
        ProjectionLiveActivityBridge.emitOverlayState();
    }
}
