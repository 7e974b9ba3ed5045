/*
 * Handles HeyTap data messages on the standard callback path. It returns early unless OPPO is the
 * active provider, runs the SDK's default handling, then forwards the message to
 * PushMessages.receiveOppo.
 */
package com.zalvitro.cn.push;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

public class OppoPushService extends DataMessageCallbackService {
    @Override
    public void processMessage(Context context, DataMessage message) {
        if (!PushRuntime.active(context, "oppo")) return;
        super.processMessage(context, message);
        PushMessages.receiveOppo(context, message);
    }
}
