/*
 * Receives Vivo SDK callbacks. A registration id reaches the plugin only while Vivo is active, and
 * foreground messages go straight to the plugin, which checks them itself.
 */
package com.zalvitro.cn.push;

import android.content.Context;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class VivoPushReceiver extends OpenClientPushMessageReceiver {
    @Override
    public void onReceiveRegId(Context context, String regId) {
        if (PushRuntime.active(context, "vivo")) {
            ZalviTroPushPlugin.registration("vivo", regId);
        }
    }

    @Override
    public void onForegroundMessageArrived(UPSNotificationMessage message) {
        ZalviTroPushPlugin.receiveVivo(message);
    }
}
