/*
 * Builds and posts the one ongoing notification for the current colour, on a low-importance
 * channel. notify reads the completion state and progress from ProjectionActivityState. From them
 * it decides which of the previous, complete and next actions appear and which icon and label the
 * complete action carries. It draws the colour as the large icon, then passes the built
 * notification to HyperOsFocusNotificationCompat before posting. The actions are broadcasts to
 * ProjectionColorActionReceiver, and tapping the body brings MainActivity to the front.
 */
package com.zalvitro.cn.projection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zalvitro.cn.MainActivity;
import com.zalvitro.cn.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Posts the ongoing live-colour notification with its previous, complete and next actions. */
final class ProjectionNotificationBuilder {
    /**
     * notify and cancel share this id, so each notify replaces the shown notification instead of
     * adding another.
     */
    static final int NOTIFICATION_ID = 1111687171;
    private static final String CHANNEL = "projection_live_activity";

    private ProjectionNotificationBuilder() {
    }

    static void notify(Context context, String colorCode, String colorHex, int colorCount,
                       int currentIndex, int totalCount) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Called on every notify; for a channel id that already exists, the system keeps the
            // channel.
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "当前色号", NotificationManager.IMPORTANCE_LOW));
        }
        JSONObject state = ProjectionActivityState.completionState(context);
        // With no state the context is empty, which hides the complete action.
        String completionContext = state == null ? "" : state.optString("completionContext");
        // The colour counts as done when its code appears in completedColorCodes; a missing array
        // gives false.
        boolean done = contains(state == null ? null : state.optJSONArray("completedColorCodes"), colorCode);
        boolean pending = ProjectionActivityState.pendingCompletion(context) != null;
        // An expired pending entry that was never acknowledged counts as failed, as in the overlay.
        boolean failed = state != null && (state.optBoolean("completionFailed")
                || state.optJSONObject("pendingCompletion") != null && !pending);
        // For example, index 0 of 5 has no previous, and index 4 of 5 has no next because 4 + 1 is
        // not below 5.
        boolean hasPrevious = currentIndex > 0;
        boolean hasNext = currentIndex + 1 < totalCount;
        // Complete appears only with a non-empty completion context and a colour not yet done.
        boolean hasComplete = !completionContext.isEmpty() && !done;
        ProjectionProgress progress = ProjectionActivityState.progress(context);
        Bitmap largeIcon = colorDot(colorHex);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_projection_notification)
                .setContentTitle(HyperOsFocusPayload.titleText(colorCode, colorCount))
                .setContentText(HyperOsFocusPayload.progressText(currentIndex, totalCount)
                        + (progress == null ? "" : " · " + progress.text()))
                .setLargeIcon(largeIcon)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(context, 30,
                        new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_IMMUTABLE));
        // For example, done 3 of total 10 shows a determinate bar at three tenths.
        if (progress != null) builder.setProgress(progress.total, progress.done, false);
        // The order previous, complete, next is the one HyperOsFocusNotificationCompat maps by position.
        if (hasPrevious) {
            builder.addAction(R.drawable.ic_projection_previous, "上一个",
                    changeColor(context, 31, ProjectionColorActionReceiver.DIRECTION_PREVIOUS));
        }
        if (hasComplete) {
            Intent complete = new Intent(context, ProjectionColorActionReceiver.class)
                    .setAction(ProjectionColorActionReceiver.ACTION_COMPLETE)
                    .putExtra("context", completionContext)
                    .putExtra("colorCode", colorCode);
            // Pending wins over failed, and failed over the plain complete icon and label.
            builder.addAction(pending ? R.drawable.ic_projection_pending
                            : failed ? R.drawable.ic_projection_retry : R.drawable.ic_projection_complete,
                    pending ? "保存中…" : failed ? "重试完成" : "完成",
                    PendingIntent.getBroadcast(context, 32, complete,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (hasNext) {
            builder.addAction(R.drawable.ic_projection_next, "下一个",
                    changeColor(context, 33, ProjectionColorActionReceiver.DIRECTION_NEXT));
        }
        Notification notification = builder.build();
        // Runs on the built notification, with the same action flags, so its view matches the
        // actions added above.
        HyperOsFocusNotificationCompat.apply(notification, HyperOsFocusNotificationCompat.protocolVersion(context),
                largeIcon, colorCode, colorCount, currentIndex, totalCount, hasPrevious, hasNext, hasComplete,
                progress);
        HyperOsFocusNotificationCompat.logCapabilityOnce(context);
        // When posting is not permitted, the SecurityException is logged and no notification is
        // shown.
        try {
            manager.notify(NOTIFICATION_ID, notification);
        } catch (SecurityException permissionRevoked) {
            Log.w("ProjectionNotification", "event=notify state=permission_missing");
        }
    }

    static void cancel(Context context) {
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    private static PendingIntent changeColor(Context context, int requestCode, String direction) {
        Intent intent = new Intent(context, ProjectionColorActionReceiver.class)
                .setAction(ProjectionColorActionReceiver.ACTION_CHANGE_COLOR)
                .putExtra(ProjectionColorActionReceiver.EXTRA_DIRECTION, direction);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean contains(JSONArray values, String value) {
        if (values == null) return false;
        for (int index = 0; index < values.length(); index++) {
            if (value.equals(values.optString(index))) return true;
        }
        return false;
    }

    /** The colour as a filled dot; grey when the hex value is missing or does not parse. */
    private static Bitmap colorDot(String colorHex) {
        // For example, "FF0000" gains its "#" before parsing; a null or unparsable value stays
        // grey.
        int color = Color.GRAY;
        try {
            if (colorHex != null) color = Color.parseColor(colorHex.startsWith("#") ? colorHex : "#" + colorHex);
        } catch (IllegalArgumentException ignored) {
        }
        // A 96-pixel square with a circle of radius 44 at its centre, leaving a 4-pixel margin.
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(bitmap).drawCircle(48f, 48f, 44f, paint);
        return bitmap;
    }
}
