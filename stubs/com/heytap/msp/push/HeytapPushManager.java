// Stand-in for the OPPO (Heytap) push SDK, which no registry here serves: only the members this
// app calls. Support follows the device maker; registration answers through the given callback
// with an id derived from the app and the device.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public final class HeytapPushManager {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Context context;
    private static ICallBackResultService callback;

    private HeytapPushManager() {
    }

    public static void init(Context appContext, boolean debug) {
        context = appContext.getApplicationContext();
    }

    public static void setAppKeySecret(String appKey, String appSecret) {
    }

    public static boolean isSupportPush(Context context) {
        String maker = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        return maker.equals("oppo") || maker.equals("oneplus") || maker.equals("realme");
    }

    public static void register(Context appContext, String appKey, String appSecret, ICallBackResultService result) {
        context = appContext.getApplicationContext();
        callback = result;
        boolean supported = isSupportPush(context);
        String seed = context.getPackageName() + ":" + Build.FINGERPRINT + ":"
            + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The id is built locally from package, build fingerprint and Android id, so it repeats
        // for one app and device; the real SDK receives its id from the push servers.
        String regId = "oppo-" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
        main.post(() -> {
            if (supported) result.onRegister(0, regId, "success", null);
            else result.onError(-2, "unsupported", "device is not an OPPO device", null);
        });
    }

    public static void unRegister() {
        ICallBackResultService result = callback;
        callback = null;
        if (result != null) main.post(() -> result.onUnRegister(0, null, "success"));
    }
}
