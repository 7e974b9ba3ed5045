/*
 * Handles HeyTap data messages on the compatible callback path. When OPPO is the active provider,
 * it runs the SDK's default handling and then hands the message to PushMessages.receiveOppo.
 */
package com.zalvitro.cn.push;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

public class OppoCompatPushService
    extends CompatibleDataMessageCallbackService {
    @Override
    public void processMessage(Context context, DataMessage message) {
        if (!PushRuntime.active(context, "oppo")) return;
        super.processMessage(context, message);
        PushMessages.receiveOppo(context, message);
    }
}
