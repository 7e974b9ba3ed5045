/*
 * Receives Firebase Cloud Messaging callbacks and passes them on only while "fcm" is the stored
 * provider and a user owns the session. A new token goes to the plugin's registration path. A data
 * message is decoded from its bm_push field and dropped unless it is addressed to the stored
 * owner. A message that passes is both emitted to JavaScript and shown as a system notification.
 */
package com.zalvitro.cn.push;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmPushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        if (PushRuntime.active(this, "fcm")) {
            ZalviTroPushPlugin.registration("fcm", token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (!PushRuntime.active(this, "fcm")) return;
        JSObject payload = PushMessages.decode(
            message.getData().get(PushMessages.EXTRA)
        );
        if (payload == null ||
            !PushRuntime.owner(this)
                .equals(payload.optString("recipientUserId"))) {
            return;
        }
        String title = message.getData().get("title");
        String body = message.getData().get("body");
        ZalviTroPushPlugin.emit(
            "pushNotificationReceived",
            PushMessages.notification(payload, title, body)
        );
        PushMessages.showFcm(this, payload, title, body);
    }
}
