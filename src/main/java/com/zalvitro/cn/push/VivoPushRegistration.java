/*
 * Wraps the vivo push client for this app: initialize readies the client, start turns push on and
 * reports a registration id or an error code through Result, and stop turns it off. A failed
 * turn-on stores an absolute retry deadline in private shared preferences; coolingDown compares it
 * with the clock, and tokenAccepted removes it. Callers that consult coolingDown before start get
 * the retry-later window.
 */
package com.zalvitro.cn.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.vivo.push.PushClient;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * The vivo push session: turning push on and off through the vivo client, and a cooling-down
 * period after a failed registration during which register answers push_retry_later.
 */
final class VivoPushRegistration {
    /**
     * Preference file and key holding the retry deadline in epoch milliseconds.
     */
    private static final String PREFS = "zalvitro_vivo_push";
    private static final String RETRY_AFTER = "retry_after";
    /** 10 minutes: 10 * 60 * 1000 ms. */
    private static final long COOL_DOWN_MS = 10L * 60L * 1000L;

    interface Result {
        void token(String value);

        void error(int code);
    }

    private VivoPushRegistration() {
    }

    static boolean isVivoDevice() {
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String maker = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        return maker.equals("vivo") || maker.equals("iqoo");
    }

    static boolean coolingDown(Context context) {
        // A missing key reads as 0, so a device that never failed is not cooling down.
        return System.currentTimeMillis() < prefs(context).getLong(RETRY_AFTER, 0L);
    }

    static void tokenAccepted(Context context) {
        // Removing the key ends any cooling-down period at once, not just at its deadline.
        prefs(context).edit().remove(RETRY_AFTER).apply();
    }

    static void initialize(Context context) {
        PushClient.getInstance(context.getApplicationContext()).initialize();
    }

    /** Results are dropped once stillLive answers false; a failure starts the cooling-down period. */
    static void start(Context context, BooleanSupplier stillLive, Result result) {
        PushClient client = PushClient.getInstance(context.getApplicationContext());
        client.turnOnPush(state -> {
            // A caller that has gone away gets neither a token nor an error, and no deadline is
            // written.
            if (!stillLive.getAsBoolean()) return;
            String regId = client.getRegId();
            // Both a zero state and a non-empty id are needed; state 0 with an empty id is treated
            // as a failure.
            if (state == 0 && regId != null && !regId.isEmpty()) {
                result.token(regId);
                return;
            }
            // The deadline is wall-clock time: a failure at 1,000,000 ms sets 1,600,000, and
            // coolingDown answers true until then.
            prefs(context).edit().putLong(RETRY_AFTER, System.currentTimeMillis() + COOL_DOWN_MS).apply();
            Log.w("ZalviTroPush", "event=vivo_turn_on state=failed code=" + state);
            result.error(state);
        });
    }

    static void stop(Context context, IntConsumer done) {
        // The client's state code is handed to done unchanged.
        PushClient.getInstance(context.getApplicationContext()).turnOffPush(done::accept);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
