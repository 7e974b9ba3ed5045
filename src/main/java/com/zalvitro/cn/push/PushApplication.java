/*
 * At process start, initializes the vendor SDK that the stored push state selects, so background
 * callbacks work before the plugin loads.
 */
package com.zalvitro.cn.push;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.heytap.msp.push.HeytapPushManager;

public class PushApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Vivo is checked first. This call also enables or disables the Vivo components, and it
        // returns true only when Vivo is active and notifications are enabled, so the other SDKs
        // are then skipped.
        if (PushRuntime.restoreVivoComponents(this, true)) {
            try {
                VivoPushRegistration.initialize(this);
            } catch (Exception error) {
                Log.w("ZalviTroPush", "event=restore state=failed provider=vivo type=" + error.getClass().getSimpleName());
            }
            return;
        }
        if (PushRuntime.active(this, "fcm")) {
            FirebaseApp.initializeApp(this);
        } else if (PushRuntime.active(this, "oppo")) {
            HeytapPushManager.init(this, false);
            // The credentials are set here so the HeyTap SDK is ready in a process started for a
            // background message.
            HeytapPushManager.setAppKeySecret(
                "YOUR_OPPO_APP_KEY",
                "YOUR_OPPO_APP_SECRET"
            );
        }
    }
}
