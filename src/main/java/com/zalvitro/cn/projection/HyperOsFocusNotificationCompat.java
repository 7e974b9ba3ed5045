/*
 * Attaches focus-notification extras to an already built Notification, but only when the system
 * setting reports a protocol version that HyperOsFocusPayload accepts. protocolVersion reads that
 * setting. apply turns the map from HyperOsFocusPayload into JSON, stores it in the extras, adds
 * the large picture, and binds the notification's existing actions to the action keys the payload
 * refers to. logCapabilityOnce writes at most one capability log line per process, and runs the
 * per-package provider query on a background thread.
 */
package com.zalvitro.cn.projection;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class HyperOsFocusNotificationCompat {
    private static final String TAG = "ProjectionFocus";
    private static final String PROTOCOL_SETTING = "notification_focus_protocol";
    private static final String FOCUS_PARAM = "miui.focus.param";
    private static final String FOCUS_ACTIONS = "miui.focus.actions";
    private static final String FOCUS_PICS = "miui.focus.pics";
    private static final String LARGE_PICTURE_KEY = "miui.focus.pic_large";
    private static final Uri FOCUS_SETTING_URI =
            Uri.parse("content://miui.statusbar.notification.public");
    /**
     * Set by the first logCapabilityOnce call that sees a known protocol, so every later call
     * returns early for the rest of the process.
     */
    private static final AtomicBoolean capabilityLogged = new AtomicBoolean(false);
    /**
     * One background thread for the cross-process provider query, which keeps that call off the
     * caller's thread.
     */
    private static final ExecutorService capabilityExecutor =
            Executors.newSingleThreadExecutor();

    private HyperOsFocusNotificationCompat() {
    }

    /**
     * A missing setting yields 0, which isKnownProtocol rejects, so apply and logCapabilityOnce
     * then do nothing.
     */
    static int protocolVersion(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                PROTOCOL_SETTING, 0);
    }

    static void apply(
            Notification notification,
            int protocolVersion,
            Bitmap largeIcon,
            String titleText,
            int colorNumber,
            int currentIndex,
            int totalCount,
            boolean hasPrevious,
            boolean hasNext,
            boolean hasComplete,
            ProjectionProgress progress
    ) {
        // An unknown version leaves the notification untouched, and extras must exist because
        // every result below is written into them.
        if (!HyperOsFocusPayload.isKnownProtocol(protocolVersion)
                || notification.extras == null) {
            return;
        }
        // A null progress becomes an empty progress text rather than an absent field.
        JSONObject payload = new JSONObject(HyperOsFocusPayload.create(
                protocolVersion, titleText, colorNumber, currentIndex,
                totalCount, hasPrevious, hasNext, progress == null ? "" : progress.text(),
                hasComplete));
        notification.extras.putString(FOCUS_PARAM, payload.toString());
        Bundle images = new Bundle();
        images.putParcelable(LARGE_PICTURE_KEY, Icon.createWithBitmap(largeIcon));
        notification.extras.putBundle(FOCUS_PICS, images);
        // With no actions, the param and the picture stay attached and only the action bundle is
        // skipped.
        if (notification.actions == null) {
            return;
        }
        Bundle actions = new Bundle();
        // Actions are matched by position: the array is read as previous, complete, next, with
        // absent buttons skipped, which is the order os2AndLaterPayload lists them in. Example:
        // hasPrevious false, hasComplete and hasNext true with two actions binds actions[0] to the
        // complete key and actions[1] to the next key. A shorter array leaves the later keys
        // unset.
        int actionIndex = 0;
        if (hasPrevious && notification.actions.length > actionIndex) {
            actions.putParcelable(HyperOsFocusPayload.PREVIOUS_ACTION_KEY,
                    notification.actions[actionIndex]);
            actionIndex += 1;
        }
        if (hasComplete && notification.actions.length > actionIndex) {
            actions.putParcelable(HyperOsFocusPayload.COMPLETE_ACTION_KEY,
                    notification.actions[actionIndex]);
            actionIndex += 1;
        }
        if (hasNext && notification.actions.length > actionIndex) {
            actions.putParcelable(HyperOsFocusPayload.NEXT_ACTION_KEY,
                    notification.actions[actionIndex]);
        }
        // An empty bundle is not attached, so the extras carry the actions entry only when at
        // least one action was bound.
        if (!actions.isEmpty()) {
            notification.extras.putBundle(FOCUS_ACTIONS, actions);
        }
    }

    static void logCapabilityOnce(Context context) {
        int version = protocolVersion(context);
        // compareAndSet lets exactly one caller through, even when calls are concurrent.
        if (!HyperOsFocusPayload.isKnownProtocol(version)
                || !capabilityLogged.compareAndSet(false, true)) {
            return;
        }
        // The queued task holds the application context rather than the caller's context, because
        // it runs later on the executor.
        Context applicationContext = context.getApplicationContext();
        capabilityExecutor.execute(() -> Log.i(TAG,
                "[INTENT: hyperos_focus_capability] [STATE: detected] [NEXT: notification_sync]"
                        + " protocol=" + version
                        + " userFocusSetting=" + isUserFocusSettingEnabled(applicationContext)
                        + " platformEligibility=xiaomi_allowlist_required"));
    }

    private static boolean isUserFocusSettingEnabled(Context context) {
        try {
            Bundle args = new Bundle();
            args.putString("package", context.getPackageName());
            Bundle result = context.getContentResolver().call(
                    FOCUS_SETTING_URI, "canShowFocus", null, args);
            // A null bundle or a missing flag counts as disabled, and any exception from the
            // provider call also yields false after a warning.
            return result != null && result.getBoolean("canShowFocus", false);
        } catch (Exception e) {
            Log.w(TAG,
                    "[INTENT: hyperos_focus_setting] [STATE: query_failed] [NEXT: system_fallback]", e);
            return false;
        }
    }
}
