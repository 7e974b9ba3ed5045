/*
 * Stores the chosen push provider and the logged-in owner in private SharedPreferences, and turns
 * each vendor SDK's manifest components on or off to match. active() is the gate that the
 * receivers and services check before they act. activate writes the state and then switches the
 * components, deactivate wipes the state, and disableServices turns every vendor component off.
 * activate and deactivate share the class lock with PushMessages.showFcm.
 */
package com.zalvitro.cn.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.vivo.push.sdk.service.CommandClientService;

final class PushRuntime {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("zalvitro_direct_push", Context.MODE_PRIVATE);
    }

    static String provider(Context context) {
        return prefs(context).getString("provider", "");
    }

    static String owner(Context context) {
        return prefs(context).getString("owner", "");
    }

    static boolean active(Context context, String candidate) {
        // Both conditions must hold. For example, after deactivate clears the prefs the owner is
        // empty, so a late "fcm" callback counts as inactive and is dropped.
        return candidate.equals(provider(context)) && !owner(context).isEmpty();
    }

    static boolean restoreVivoComponents(Context context, boolean devicePermitted) {
        // With devicePermitted true, the Vivo receiver and command service follow the stored
        // provider and the notification permission. They are switched off when either no longer
        // holds.
        boolean enabled = devicePermitted &&
            active(context, "vivo") &&
            NotificationManagerCompat.from(context).areNotificationsEnabled();
        component(context, VivoPushReceiver.class, enabled);
        component(context, CommandClientService.class, enabled);
        return enabled;
    }

    static synchronized void activate(Context context, String candidate, String userId) {
        // commit() writes the state synchronously before any component is enabled. A failed write
        // throws, and register() turns that into a full rollback.
        if (!prefs(context)
            .edit()
            .putString("provider", candidate)
            .putString("owner", userId)
            .commit()) {
            throw new IllegalStateException("push_state_write_failed");
        }
        // For each listed provider, exactly that provider's components end up enabled. For
        // example, "oppo" enables both HeyTap services and disables the FCM and Vivo ones.
        component(context, FirebaseInstanceIdReceiver.class, candidate.equals("fcm"));
        component(context, FcmPushService.class, candidate.equals("fcm"));
        component(context, OppoPushService.class, candidate.equals("oppo"));
        component(context, OppoCompatPushService.class, candidate.equals("oppo"));
        component(context, VivoPushReceiver.class, candidate.equals("vivo"));
        component(context, CommandClientService.class, candidate.equals("vivo"));
    }

    static synchronized void deactivate(Context context) {
        // Clearing provider and owner makes active() false for every provider. Only the FCM
        // components are switched off here, while disableServices covers all of them.
        prefs(context).edit().clear().commit();
        component(context, FirebaseInstanceIdReceiver.class, false);
        component(context, FcmPushService.class, false);
    }

    static void disableServices(Context context) {
        component(context, FirebaseInstanceIdReceiver.class, false);
        component(context, FcmPushService.class, false);
        component(context, OppoPushService.class, false);
        component(context, OppoCompatPushService.class, false);
        component(context, VivoPushReceiver.class, false);
        component(context, CommandClientService.class, false);
    }

    /**
     * DONT_KILL_APP keeps the running process alive while a component's state changes, and the
     * setting persists across restarts.
     */
    private static void component(Context context, Class<?> type, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(
            new ComponentName(context, type),
            enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        );
    }
}
