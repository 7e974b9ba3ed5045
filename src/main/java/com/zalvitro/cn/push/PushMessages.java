/*
 * Shared helpers for push payloads and system notifications. decode parses the bm_push JSON string
 * and lets PushPayloadPolicy reject it. notification wraps an accepted payload in the object shape
 * sent to JavaScript, and consumeOpen does the same for a tapped notification's launch intent.
 * receiveOppo and showFcm repeat the provider and owner checks before they emit or display
 * anything. clear removes the notifications showFcm posted, matched by tag prefix.
 */
package com.zalvitro.cn.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvitro.cn.MainActivity;
import com.zalvitro.cn.R;
import com.getcapacitor.JSObject;
import com.heytap.msp.push.mode.DataMessage;

final class PushMessages {
    /**
     * This channel id is used both to create the channel and to build FCM notifications, so both
     * places post to the same channel.
     */
    static final String CHANNEL = "zalvitro_updates";
    /**
     * Key of the payload JSON in FCM data, in Vivo params and in the launch intent extra built by
     * showFcm.
     */
    static final String EXTRA = "bm_push";
    private static final String TAG = "zalvitro_push";

    static JSObject decode(String raw) {
        // Null input and strings longer than 8192 characters are refused before any JSON parsing.
        if (raw == null || raw.length() > 8192) return null;
        try {
            JSObject value = new JSObject(raw);
            // Missing fields fall back to optInt and optString defaults, and the policy judges
            // them against the current time. An expired or malformed payload therefore becomes
            // null here, and any parse exception also ends as null.
            if (!PushPayloadPolicy.accepts(
                value.optInt("protocolVersion"),
                value.optString("recipientUserId"),
                value.optString("notificationId"),
                value.optString("expiresAt"),
                System.currentTimeMillis()
            )) return null;
            return value;
        } catch (Exception error) {
            return null;
        }
    }

    static JSObject notification(
        JSObject payload,
        String title,
        String body
    ) {
        // The whole payload is nested under data, and a null title or body becomes an empty
        // string, so JavaScript always receives strings.
        return new JSObject()
            .put("id", payload.optString("notificationId"))
            .put("title", title == null ? "" : title)
            .put("body", body == null ? "" : body)
            .put("data", payload);
    }

    static JSObject consumeOpen(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA)) return null;
        try {
            String raw = intent.getStringExtra(EXTRA);
            // The extra is removed before decoding, so an intent delivered again does not report
            // the same tap twice, even when decoding fails.
            intent.removeExtra(EXTRA);
            JSObject payload = decode(raw);
            // A tap carries only the payload, so the title and body are empty.
            return payload == null ? null : notification(payload, "", "");
        } catch (RuntimeException error) {
            // A runtime failure while reading the extra still drops it, so the same intent is not
            // processed again.
            intent.removeExtra(EXTRA);
            return null;
        }
    }

    static void receiveOppo(Context context, DataMessage message) {
        if (!PushRuntime.active(context, "oppo")) return;
        // The OPPO data extra holds the payload JSON directly, not under EXTRA.
        JSObject payload = decode(message.getDataExtra());
        // Payloads addressed to any user other than the stored owner are dropped before anything
        // is emitted.
        if (payload == null ||
            !PushRuntime.owner(context)
                .equals(payload.optString("recipientUserId"))) return;
        ZalviTroPushPlugin.emit(
            "pushNotificationReceived",
            notification(payload, message.getTitle(), message.getContent())
        );
    }

    static void createChannel(Context context) {
        // Channels exist only from Android 8.0. Creating an existing channel again keeps the
        // user's settings for it, so this is called before every display.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        context.getSystemService(NotificationManager.class)
            .createNotificationChannel(
                new NotificationChannel(
                    CHANNEL,
                    "消息通知",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            );
    }

    static void showFcm(
        Context context,
        JSObject payload,
        String title,
        String body
    ) {
        // static synchronized methods in PushRuntime lock the same class monitor, so activate or
        // deactivate cannot change the state between the owner check and notify.
        synchronized (PushRuntime.class) {
            if (!PushRuntime.active(context, "fcm") ||
                !PushRuntime.owner(context)
                    .equals(payload.optString("recipientUserId"))) return;
            // Nothing is built when the user has turned notifications off for the app.
            if (!NotificationManagerCompat.from(context)
                .areNotificationsEnabled()) return;
            String id = payload.optString("notificationId");
            createChannel(context);
            // A per-id action makes each intent distinct. With request code 0, ids a and b get the
            // actions ...OPEN.a and ...OPEN.b, so they keep separate PendingIntents instead of
            // overwriting each other's extras.
            Intent intent = new Intent(context, MainActivity.class)
                .addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                .setAction("com.zalvitro.cn.push.OPEN." + id)
                .putExtra(EXTRA, payload.toString());
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12. FLAG_UPDATE_CURRENT
            // refreshes the extra when the same notificationId is shown again.
            PendingIntent pending = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE |
                PendingIntent.FLAG_UPDATE_CURRENT
            );
            NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_push_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pending);
            try {
                // The tag "zalvitro_push:" + id with id 0 makes a repeated notificationId
                // replace the one shown. clear() finds these by the tag prefix.
                context.getSystemService(NotificationManager.class).notify(
                    TAG + ":" + id,
                    0,
                    builder.build()
                );
                Log.i("ZalviTroPush", "event=notification state=displayed provider=fcm");
            } catch (SecurityException permissionRevoked) {
                // The OS permission changed between the check and display.
            }
        }
    }

    static void clear(Context context) {
        NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        // Each match is cancelled by the exact tag and id it was posted with, so notifications
        // without this prefix are left alone.
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            if (item.getTag() != null && item.getTag().startsWith(TAG + ":")) {
                manager.cancel(item.getTag(), item.getId());
            }
        }
    }
}
