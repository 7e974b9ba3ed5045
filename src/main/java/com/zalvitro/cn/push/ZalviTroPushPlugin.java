/*
 * Capacitor plugin that picks one push channel per device, trying Vivo, then OPPO, then FCM. It
 * registers with that channel for a logged-in user who has accepted the privacy terms, and reports
 * tokens, messages and taps to JavaScript as events. Session state is changed on the main thread,
 * and a generation counter invalidates callbacks from earlier attempts. register and unregister
 * are paired: a new register is refused while a session or a stop is pending, and finishStop ends
 * a stop by disabling every vendor component.
 */
package com.zalvitro.cn.push;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.vivo.push.PushClient;
import com.vivo.push.model.UPSNotificationMessage;

import java.lang.ref.WeakReference;
import java.util.Arrays;

@CapacitorPlugin(
    name = "ZalviTroPush",
    permissions = @Permission(alias = "notifications", strings = "android.permission.POST_NOTIFICATIONS")
)
public class ZalviTroPushPlugin extends Plugin {
    /**
     * A weak static handle on the latest loaded instance lets services and receivers reach it
     * without keeping a destroyed plugin alive. The static entry points return quietly when it is
     * empty.
     */
    private static WeakReference<ZalviTroPushPlugin> current =
        new WeakReference<>(null);

    /**
     * Entry points and vendor callbacks post their work here, so session fields are changed on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean registered;
    /**
     * Advanced by each register attempt, by unregister and by destroy. A callback captures its
     * attempt number and is ignored once the counter has moved on.
     */
    private int generation;
    /**
     * Provider of the current session. It stays set after unregister until finishStop clears it,
     * and acceptToken and registrationError ignore every other provider.
     */
    private String provider = "";
    /**
     * Last token reported, kept so that a repeated delivery fires no second event. It is reset on
     * register and unregister.
     */
    private String lastToken = "";
    /**
     * Unregister call still waiting for the vendor. While it is non-null, new register and
     * unregister calls are rejected.
     */
    private PluginCall pendingStop;

    @Override
    public void load() {
        current = new WeakReference<>(this);
        // This covers a cold start launched by tapping a notification.
        consumeOpen(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        consumeOpen(intent);
    }

    private void consumeOpen(Intent intent) {
        JSObject notification = PushMessages.consumeOpen(intent);
        if (notification != null) {
            // retainUntilConsumed is true, so the tap event is kept until a JavaScript listener
            // attaches, which may not have happened yet at load time.
            notifyListeners(
                "pushNotificationActionPerformed",
                new JSObject()
                    .put("actionId", "tap")
                    .put("notification", notification),
                true
            );
        }
    }

    static void emit(String event, JSObject value) {
        ZalviTroPushPlugin target = current.get();
        if (target == null) return;
        // registered is checked on the main thread, so a message arriving before register or after
        // unregister is dropped.
        target.main.post(() -> {
            if (target.registered) target.notifyListeners(event, value);
        });
    }

    static void registration(String candidate, String token) {
        ZalviTroPushPlugin target = current.get();
        if (target == null) return;
        // Tokens are filtered in acceptToken on the main thread, where the session fields are
        // read.
        target.main.post(() -> target.acceptToken(candidate, token));
    }

    static void receiveVivo(UPSNotificationMessage message) {
        ZalviTroPushPlugin target = current.get();
        // Only the null checks run on the caller's thread. The provider, owner and payload checks
        // run on the main thread, as on the other paths.
        if (target == null || message == null ||
            message.getParams() == null) return;
        target.main.post(() -> {
            if (!target.registered ||
                !PushRuntime.active(target.getContext(), "vivo")) return;
            JSObject payload = PushMessages.decode(
                message.getParams().get(PushMessages.EXTRA)
            );
            if (payload == null ||
                !PushRuntime.owner(target.getContext())
                    .equals(payload.optString("recipientUserId"))) return;
            target.notifyListeners(
                "pushNotificationReceived",
                PushMessages.notification(
                    payload,
                    message.getTitle(),
                    message.getContent()
                )
            );
        });
    }

    private void acceptToken(String candidate, String token) {
        // Drops a token that arrives outside a session, comes from another provider, is empty, or
        // repeats the last one. For example, an FCM refresh with an unchanged token emits nothing.
        if (!registered || !provider.equals(candidate) ||
            token == null || token.isEmpty() || token.equals(lastToken)) {
            return;
        }
        if (candidate.equals("vivo")) {
            VivoPushRegistration.tokenAccepted(getContext());
        }
        lastToken = token;
        notifyListeners(
            "registration",
            new JSObject()
                .put("provider", candidate)
                .put("value", token)
        );
        Log.i("ZalviTroPush", "event=registration state=ready provider=" + candidate);
    }

    private void registrationError(String candidate, int code) {
        // An error from a provider other than the session's is ignored.
        if (!registered || !provider.equals(candidate)) return;
        Log.w("ZalviTroPush", "event=registration state=failed provider=" + candidate + " code=" + code);
        // Only a fixed error string reaches JavaScript, while the vendor code goes only to the
        // log.
        notifyListeners(
            "registrationError",
            new JSObject()
                .put("error", "push_registration_failed")
                .put("provider", candidate)
        );
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // These values are constant and do not depend on the device. register() makes the actual
        // choice.
        JSObject result = new JSObject()
            .put("supported", true)
            .put("configured", true);
        result.put("bundledChannels", new JSArray(Arrays.asList("oppo", "vivo", "fcm")));
        result.put(
            "configuredChannels",
            new JSArray(Arrays.asList("oppo,vivo,fcm".split(",")))
        );
        call.resolve(result);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent;
        // The per-app notification settings screen exists from Android 8.0, and older versions
        // fall back to the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        } else {
            intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
            );
        }
        try {
            // If no activity can open the settings, the call is rejected instead of crashing.
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("settings_unavailable");
        }
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        String state = "granted";
        // On Android 13 and later, a permission that is not granted is reported in its own state.
        // Otherwise the app-level notification switch decides between granted and denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED) {
            state = getPermissionState("notifications").toString();
        } else if (!NotificationManagerCompat.from(getContext())
            .areNotificationsEnabled()) {
            state = "denied";
        }
        call.resolve(new JSObject().put("receive", state));
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // A system prompt appears only on Android 13 and later when the permission is not granted.
        // In every other case the current state is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias(
                "notifications",
                call,
                "notificationPermissionResult"
            );
            return;
        }
        checkPermissions(call);
    }

    @PermissionCallback
    private void notificationPermissionResult(PluginCall call) {
        checkPermissions(call);
    }

    @PluginMethod
    public void register(PluginCall call) {
        String userId = call.getString("userId", "");
        // A missing privacyAccepted value counts as not accepted.
        if (!Boolean.TRUE.equals(call.getBoolean("privacyAccepted")) ||
            userId.isEmpty()) {
            call.reject("privacy_or_login_required");
            return;
        }
        // This is checked before any provider work, so no session starts that could not display
        // notifications.
        if (!NotificationManagerCompat.from(getContext())
            .areNotificationsEnabled()) {
            call.reject("notification_permission_required");
            return;
        }
        main.post(() -> {
            // Only one session runs at a time, so both a live session and an unconfirmed stop
            // block a new register.
            if (pendingStop != null || registered) {
                call.reject("push_session_in_use");
                return;
            }
            // Every callback of this attempt captures this number. For example, attempt 3's
            // callbacks are ignored once unregister moves the generation to 4.
            int attempt = ++generation;
            try {
                boolean vivo = VivoPushRegistration.isVivoDevice();
                if (vivo &&
                    VivoPushRegistration.coolingDown(getContext())) {
                    call.reject("push_retry_later");
                    return;
                }
                boolean oppo = false;
                // HeyTap is initialized only on non-Vivo devices, where it is used to ask whether
                // OPPO push is supported.
                if (!vivo) {
                    HeytapPushManager.init(getContext().getApplicationContext(), false);
                    oppo = HeytapPushManager.isSupportPush(getContext());
                }
                // When none of the three is available, the call is rejected before any stored
                // state changes.
                if (vivo) {
                    provider = "vivo";
                } else if (oppo) {
                    provider = "oppo";
                } else if (GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(getContext()) ==
                    ConnectionResult.SUCCESS) {
                    provider = "fcm";
                } else {
                    call.reject("push_device_unsupported");
                    return;
                }
                // The state is stored before the SDKs start, so vendor receivers and services
                // created next already pass PushRuntime.active.
                PushRuntime.activate(getContext(), provider, userId);
                PushMessages.createChannel(getContext());
                // This is set before the SDK calls, so a token arriving right away finds the
                // session open.
                registered = true;
                lastToken = "";
                if (provider.equals("vivo")) {
                    VivoPushRegistration.initialize(getContext());
                    // An unsupported Vivo client is turned into an exception, so the catch block
                    // rolls the session back.
                    if (!PushClient.getInstance(getContext()).isSupport()) {
                        throw new IllegalStateException("vivo_unsupported");
                    }
                    // The supplier reports whether this attempt is still the live session.
                    VivoPushRegistration.start(
                        getContext(),
                        () -> registered && attempt == generation,
                        new VivoPushRegistration.Result() {
                            @Override
                            public void token(String value) {
                                acceptToken("vivo", value);
                            }

                            @Override
                            public void error(int code) {
                                registrationError("vivo", code);
                            }
                        }
                    );
                } else if (provider.equals("oppo")) {
                    HeytapPushManager.register(
                        getContext().getApplicationContext(),
                        "YOUR_OPPO_APP_KEY",
                        "YOUR_OPPO_APP_SECRET",
                        new ICallBackResultService() {
                            @Override
                            public void onRegister(
                                int code,
                                String value,
                                String message,
                                String data
                            ) {
                                // HeyTap results are moved to the main thread and ignored once the
                                // generation has advanced past this attempt.
                                main.post(() -> {
                                    if (attempt != generation) return;
                                    // Code 0 means success, and any other code is reported as a
                                    // registration error.
                                    if (code == 0) {
                                        acceptToken("oppo", value);
                                    } else {
                                        registrationError("oppo", code);
                                    }
                                });
                            }

                            @Override
                            public void onUnRegister(
                                int code,
                                String value,
                                String message
                            ) {
                                main.post(() -> {
                                    // unregister() bumps the generation once past this attempt
                                    if (generation != attempt + 1) return;
                                    // pendingStop is read when the task runs, and finishStop does
                                    // nothing when no stop is waiting.
                                    finishStop(
                                        pendingStop,
                                        code == 0 ? "confirmed" : "vendor_error"
                                    );
                                });
                            }

                            @Override
                            public void onSetPushTime(
                                int code,
                                String value
                            ) {}

                            @Override
                            public void onGetPushStatus(
                                int code,
                                int value
                            ) {}

                            @Override
                            public void onGetNotificationStatus(
                                int code,
                                int value
                            ) {}

                            @Override
                            public void onError(
                                int code,
                                String value,
                                String message,
                                String data
                            ) {
                                // An error counts only while this attempt is current.
                                main.post(() -> {
                                    if (attempt == generation) {
                                        registrationError("oppo", code);
                                    }
                                });
                            }
                        }
                    );
                } else {
                    // initializeApp returns null when no Firebase options are found, and the
                    // exception thrown below aborts the attempt through the catch block.
                    FirebaseApp app = FirebaseApp.initializeApp(getContext());
                    if (app == null) {
                        throw new IllegalStateException("firebase_config_missing");
                    }
                    FirebaseMessaging messaging =
                        FirebaseMessaging.getInstance();
                    // Auto-init is turned back off on failure and on unregister.
                    messaging.setAutoInitEnabled(true);
                    // A task listener added without an executor runs on the main thread, so the
                    // generation check sees current state.
                    messaging.getToken().addOnCompleteListener(task -> {
                        if (attempt != generation) return;
                        if (task.isSuccessful()) {
                            acceptToken("fcm", task.getResult());
                        } else {
                            registrationError("fcm", -1);
                        }
                    });
                }
                Log.i("ZalviTroPush", "event=register state=requested provider=" + provider);
                call.resolve();
            } catch (Exception | LinkageError error) {
                // LinkageError is also caught, so an SDK class that is absent at runtime makes the
                // call fail instead of crashing. Clearing the state and disabling every vendor
                // component undoes the partial activation.
                registered = false;
                PushRuntime.deactivate(getContext());
                PushRuntime.disableServices(getContext());
                // FirebaseMessaging.getInstance throws when no Firebase app exists, so auto-init
                // is turned off only after an initialization.
                if (!FirebaseApp.getApps(getContext()).isEmpty()) {
                    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                }
                Log.w("ZalviTroPush", "event=register state=failed type=" + error.getClass().getSimpleName());
                call.reject("push_registration_failed");
            }
        });
    }

    @PluginMethod
    public void unregister(PluginCall call) {
        main.post(() -> {
            // The session closes and the generation advances first, so any callback still in
            // flight is ignored from here on.
            registered = false;
            generation++;
            lastToken = "";
            // The provider is read before deactivate clears it, because the vendor to stop is
            // chosen from this value.
            String current = PushRuntime.provider(getContext());
            PushRuntime.deactivate(getContext());
            // Removes FCM notifications already on screen so none stay visible after logout.
            PushMessages.clear(getContext());
            // A second unregister is rejected, although the local state is already cleared at this
            // point.
            if (pendingStop != null) {
                call.reject("push_stop_pending");
                return;
            }
            pendingStop = call;
            try {
                if (current.equals("vivo")) {
                    VivoPushRegistration.stop(
                        getContext(),
                        code -> main.post(() -> finishStop(
                            call,
                            code == 0 ? "confirmed" : "vendor_error"
                        ))
                    );
                } else if (current.equals("oppo")) {
                    HeytapPushManager.unRegister();
                    // HeyTap confirms through onUnRegister. This timeout resolves the call after 8
                    // seconds if no confirmation comes, and whichever of the two runs second finds
                    // nothing pending.
                    main.postDelayed(
                        () -> finishStop(call, "timeout"),
                        8000L
                    );
                } else if (current.equals("fcm") &&
                    !FirebaseApp.getApps(getContext()).isEmpty()) {
                    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                    FirebaseMessaging.getInstance()
                        .deleteToken()
                        .addOnCompleteListener(task -> finishStop(
                            call,
                            task.isSuccessful() ? "confirmed" : "vendor_error"
                        ));
                } else {
                    finishStop(call, "local_only");
                }
            } catch (Exception | LinkageError error) {
                // A vendor failure still completes the stop, so pendingStop cannot stay set and
                // block later register calls.
                finishStop(call, "vendor_error");
            }
        });
    }

    private void finishStop(PluginCall call, String state) {
        // Only the currently pending call is accepted, so a duplicate completion, such as a
        // timeout after a confirmation, is ignored.
        if (pendingStop == null || call != pendingStop) return;
        // Vendor components are turned off only after the vendor answers or the timeout fires.
        PushRuntime.disableServices(getContext());
        Log.i("ZalviTroPush", "event=unregister state=" + state);
        PluginCall finish = pendingStop;
        // Clearing pendingStop lets register() run again, and the empty provider makes acceptToken
        // and registrationError reject late callbacks.
        pendingStop = null;
        provider = "";
        finish.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        registered = false;
        // Advancing the generation invalidates callbacks from a register that is still in
        // progress.
        generation++;
        // The handle is cleared only if it still points here, so a newer instance that has already
        // loaded stays reachable.
        if (current.get() == this) current.clear();
    }
}
