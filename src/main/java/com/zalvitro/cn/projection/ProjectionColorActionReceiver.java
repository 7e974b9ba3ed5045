/*
 * Handles the notification's button broadcasts and turns them into state changes. A complete
 * broadcast records a pending completion through ProjectionActivityState, redraws the overlay and
 * notification, emits an event, and schedules a 30-second timeout that marks the attempt failed if
 * it is still pending. A previous or next broadcast runs on one background thread. It proposes a
 * move and commits it under the ProjectionActivityState lock, reposts the notification, and then
 * sends the new color to the configured receiver outside the lock.
 */
package com.zalvitro.cn.projection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ProjectionColorActionReceiver extends BroadcastReceiver {
    public static final String ACTION_CHANGE_COLOR =
            "com.zalvitro.cn.projection.ACTION_CHANGE_COLOR";
    public static final String ACTION_COMPLETE =
            "com.zalvitro.cn.projection.COMPLETE";
    public static final String EXTRA_DIRECTION = "direction";
    public static final String DIRECTION_PREVIOUS = "previous";
    public static final String DIRECTION_NEXT = "next";

    private static final String TAG = "ProjectionColorAction";
    /**
     * A single thread, so color changes are applied one at a time in the order they were queued.
     */
    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Completion runs synchronously on the broadcast thread, and no network work happens on
        // this path.
        if (ACTION_COMPLETE.equals(intent.getAction())) {
            Context applicationContext = context.getApplicationContext();
            if (ProjectionActivityState.requestCompletion(applicationContext,
                    intent.getStringExtra("context"),
                    intent.getStringExtra("colorCode"))) {
                // The pending entry just created is read back to learn its actionId for the
                // timeout.
                JSONObject pending =
                        ProjectionActivityState.pendingCompletion(applicationContext);
                refresh(applicationContext);
                ProjectionLiveActivityBridge.emitCompletion();
                if (pending != null) {
                    String actionId = pending.optString("actionId");
                    // After 30 seconds the attempt is acknowledged as failed. If it was
                    // acknowledged already, its actionId no longer matches and the state stays as
                    // it is, though refresh still runs.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        ProjectionActivityState.acknowledgeCompletion(
                                applicationContext, actionId, false);
                        refresh(applicationContext);
                    }, 30_000L);
                }
            }
            return;
        }

        String direction = intent.getStringExtra(EXTRA_DIRECTION);
        // Only the two known directions map to an offset. A missing or unknown value gives 0 and
        // is ignored.
        int offset = DIRECTION_PREVIOUS.equals(direction)
                ? -1
                : (DIRECTION_NEXT.equals(direction) ? 1 : 0);
        if (offset == 0) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // goAsync keeps the broadcast alive while the executor works. finish sits in finally so
        // the broadcast is released even if handleChange throws.
        PendingResult pendingResult = goAsync();
        executor.execute(() -> {
            try {
                handleChange(
                        applicationContext,
                        offset,
                        intent.getStringExtra("overlayStateToken"));
            } finally {
                pendingResult.finish();
            }
        });
    }

    /**
     * Redraws the overlay, if shown, and reposts the notification for the stored selection. The
     * notification is left alone when no state exists.
     */
    static void refresh(Context context) {
        ProjectionOverlayService.refreshIfRunning();
        // Offset 0 yields the stored selection, so the notification is rebuilt without moving it.
        ProjectionActivityState.ProposedChange proposal =
                ProjectionActivityState.proposedChange(context, 0);
        if (proposal == null) {
            return;
        }
        ProjectionNotificationBuilder.notify(
                context,
                proposal.colorCode,
                proposal.colorHex,
                proposal.colorCount,
                proposal.currentIndex,
                proposal.totalCount);
    }

    private void handleChange(
            Context context,
            int offset,
            String overlayStateToken
    ) {
        ProjectionActivityState.ProposedChange proposal;
        // Locking ProjectionActivityState.class takes the same monitor as its static synchronized
        // methods. No other state write can therefore land between the proposal and the commit,
        // and the nested calls simply reenter the lock.
        synchronized (ProjectionActivityState.class) {
            proposal = ProjectionActivityState.proposedChange(context, offset);
            // An overlay request carries the token it last saw. If the state has changed since,
            // the tokens differ and the request is dropped as stale, even when a move would be
            // possible.
            if (overlayStateToken != null && (proposal == null
                    || !overlayStateToken.equals(proposal.stateToken))) {
                Log.i(TAG, "event=overlay_select state=stale");
                return;
            }
            if (proposal == null) {
                Log.w(TAG,
                        "[INTENT: projection_color_change] [STATE: missing_shared_state]"
                                + " offset=" + offset);
                return;
            }
            // Not changed means clampIndex returned the stored index, which is logged as reaching
            // a boundary.
            if (!proposal.changed) {
                Log.i(TAG,
                        "[INTENT: projection_color_change] [STATE: boundary_reached]"
                                + " offset=" + offset);
                return;
            }
            // A false commit means the stored state changed after the proposal was taken, so
            // nothing is shown or sent.
            if (!ProjectionActivityState.commitSelection(context,
                    proposal.sourceKey, proposal.revision,
                    proposal.stateToken, proposal.currentIndex)) {
                Log.i(TAG,
                        "[INTENT: projection_color_change] [STATE: stale_proposal]"
                                + " offset=" + offset);
                return;
            }
            // The notification and the event come after the commit, so they reflect the stored
            // selection.
            ProjectionNotificationBuilder.notify(
                    context,
                    proposal.colorCode,
                    proposal.colorHex,
                    proposal.colorCount,
                    proposal.currentIndex,
                    proposal.totalCount);
            ProjectionLiveActivityBridge.emitCurrentSelection();
            Log.i(TAG,
                    "[INTENT: projection_color_change] [STATE: local_committed]"
                            + " [NEXT: receiver-sync] colorCode=" + proposal.colorCode);
        }
        // The receiver call runs after the lock is released, so a slow network call does not hold
        // up other state access. Its result is only logged, and the local commit stands either
        // way.
        ProjectionActivityState.ReceiverEndpoint endpoint =
                proposal.receiverEndpoint;
        if (endpoint == null) {
            Log.i(TAG,
                    "[INTENT: projection_color_change] [STATE: receiver_not_configured]"
                            + " [NEXT: idle] colorCode=" + proposal.colorCode);
            return;
        }
        boolean synced = ProjectionReceiverControlClient.sendSetHighlight(
                endpoint.ip, endpoint.port, proposal.colorCode);
        Log.i(TAG,
                "[INTENT: projection_color_change] [STATE: "
                        + (synced ? "receiver_acknowledged" : "receiver_sync_failed")
                        + "] [NEXT: idle] colorCode=" + proposal.colorCode);
    }
}
