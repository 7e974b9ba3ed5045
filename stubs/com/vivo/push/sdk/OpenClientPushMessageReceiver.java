// Stand-in for the vivo push SDK's message receiver: a broadcast carrying "regId" reaches
// onReceiveRegId; one carrying a message (title, content and a "params" bundle) reaches
// onForegroundMessageArrived.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vivo.push.model.UPSNotificationMessage;

import java.util.HashMap;
import java.util.Map;

public class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("regId")) {
            onReceiveRegId(context, intent.getStringExtra("regId"));
            return;
        }
        Map<String, String> params = new HashMap<>();
        Bundle extras = intent.getBundleExtra("params");
        if (extras != null) {
            for (String key : extras.keySet()) params.put(key, extras.getString(key));
        }
        onForegroundMessageArrived(new UPSNotificationMessage(
            intent.getStringExtra("title"), intent.getStringExtra("content"), params));
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onForegroundMessageArrived(UPSNotificationMessage message) {
    }
}
