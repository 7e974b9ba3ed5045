// Stand-in for the vivo push SDK, which no registry here serves: only the members this app calls.
// Support follows the device maker; turning push on answers through the listener, with a
// registration id derived from the app and the device.
package com.vivo.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public final class PushClient {
    private static PushClient instance;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean initialized;
    private String regId;

    /** Answers 0 on success, any other value on failure. */
    public interface IPushActionListener {
        void onStateChanged(int state);
    }

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushClient(context);
        }
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    public boolean isSupport() {
        String maker = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        return maker.equals("vivo") || maker.equals("iqoo");
    }

    public void turnOnPush(IPushActionListener listener) {
        boolean ready = initialized && isSupport();
        if (ready) regId = deviceId(context);
        main.post(() -> listener.onStateChanged(ready ? 0 : 101));
    }

    public void turnOffPush(IPushActionListener listener) {
        regId = null;
        main.post(() -> listener.onStateChanged(initialized ? 0 : 101));
    }

    public String getRegId() {
        return regId;
    }

    /** A stable id for this app on this device. */
    private static String deviceId(Context context) {
        String seed = context.getPackageName() + ":" + Build.FINGERPRINT + ":"
            + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "vivo-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }
}
