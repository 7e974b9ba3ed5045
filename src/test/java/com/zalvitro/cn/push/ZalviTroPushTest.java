/*
 * Exercises the push plugin for each provider chosen from the device maker: vivo, OPPO and
 * Firebase Cloud Messaging. ShadowBuild.setManufacturer picks the maker before WebLayer starts.
 * register then reports a token or an error as an event and enables that provider's receiver or
 * service, which unregister disables again. Incoming payloads enter through each provider's own
 * entry point and must reach pushNotificationReceived; the last test checks that
 * Application.onCreate restores a stored session.
 */
package com.zalvitro.cn.push;

import static com.zalvitro.cn.WebLayer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvitro.cn.LocalHttps;
import com.zalvitro.cn.WebLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZalviTroPushTest {
    private static final String PLUGIN = "ZalviTroPush";

    /** A device with current Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesAvailable {
        @Implementation
        public int isGooglePlayServicesAvailable(android.content.Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * A payload for the given owner and expiry, with notificationId fixed at n1.
     */
    private static String payload(String recipient, String expiresAt) {
        return json("protocolVersion", 1, "recipientUserId", recipient, "notificationId", "n1",
            "expiresAt", expiresAt).toString();
    }

    /**
     * Only an explicit ENABLED state counts; a component left at its manifest default gives false.
     */
    private static boolean enabled(Class<?> component) {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component))
            == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private static JSONObject register(WebLayer web) {
        return web.call(PLUGIN, "register", json("privacyAccepted", true, "userId", "u1"));
    }

    @Test
    public void capabilitiesPermissionsAndWhatRegisterRequires() throws Exception {
        WebLayer web = WebLayer.start();
        assertEquals(3, web.data(PLUGIN, "getCapabilities", new JSONObject()).getJSONArray("configuredChannels").length());
        assertEquals("prompt", web.data(PLUGIN, "checkPermissions", new JSONObject()).getString("receive"));
        // Once the permission is granted, both checkPermissions and requestPermissions give
        // "granted".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", web.data(PLUGIN, "checkPermissions", new JSONObject()).getString("receive"));
        assertEquals("granted", web.data(PLUGIN, "requestPermissions", new JSONObject()).getString("receive"));
        web.data(PLUGIN, "openSettings", new JSONObject());
        Intent settings = shadowOf(web.activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.zalvitro.cn", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Either flag alone is refused; register needs both privacyAccepted and userId.
        assertEquals("privacy_or_login_required", web.error(PLUGIN, "register", json("userId", "u1")));
        assertEquals("privacy_or_login_required", web.error(PLUGIN, "register", json("privacyAccepted", true)));
        ShadowBuild.setManufacturer("vivo");
        // A retry_after one minute ahead in the vivo preferences makes register refuse with
        // push_retry_later.
        RuntimeEnvironment.getApplication().getSharedPreferences("zalvitro_vivo_push", 0).edit()
            .putLong("retry_after", System.currentTimeMillis() + 60_000L).commit();
        assertEquals("push_retry_later", web.error(PLUGIN, "register", json("privacyAccepted", true, "userId", "u1")));
    }

    @Test
    public void vivoRegistersReceivesAndUnregisters() throws Exception {
        ShadowBuild.setManufacturer("vivo");
        WebLayer web = WebLayer.start();
        String tokens = web.listen(PLUGIN, "registration");
        String received = web.listen(PLUGIN, "pushNotificationReceived");
        assertTrue(register(web).getBoolean("success"));
        JSONObject token = web.awaitEvents(tokens, 1).get(0);
        assertEquals("vivo", token.getString("provider"));
        assertTrue(token.getString("value").startsWith("vivo-"));
        assertTrue(enabled(VivoPushReceiver.class));

        Bundle params = new Bundle();
        params.putString(PushMessages.EXTRA, payload("u1", "2099-01-01T00:00:00Z"));
        // The payload travels in a Bundle under "params", keyed by PushMessages.EXTRA, and the
        // event's title comes from the intent's "title" extra.
        new VivoPushReceiver().onReceive(web.activity(), new Intent().putExtra("title", "新图纸")
            .putExtra("params", params));
        assertEquals("新图纸", web.awaitEvents(received, 1).get(0).getString("title"));

        web.data(PLUGIN, "unregister", new JSONObject());
        assertFalse(enabled(VivoPushReceiver.class));
        // After unregister, the receiver is disabled and no provider is stored, so
        // PushRuntime.provider gives "".
        assertEquals("", PushRuntime.provider(web.activity()));
    }

    @Test
    public void oppoRegistersReceivesAndConfirmsUnregister() throws Exception {
        // Written in capitals; HeytapPushManager.isSupportPush lowercases the maker before
        // comparing.
        ShadowBuild.setManufacturer("OPPO");
        WebLayer web = WebLayer.start();
        String tokens = web.listen(PLUGIN, "registration");
        String received = web.listen(PLUGIN, "pushNotificationReceived");
        assertTrue(register(web).getBoolean("success"));
        assertEquals("oppo", web.awaitEvents(tokens, 1).get(0).getString("provider"));

        // The OPPO payload arrives as the "dataExtra" string; the event's id is the payload's
        // notificationId.
        Robolectric.buildService(OppoPushService.class, new Intent().putExtra("title", "进度")
            .putExtra("dataExtra", payload("u1", "2099-01-01T00:00:00Z"))).create().startCommand(0, 1);
        assertEquals("n1", web.awaitEvents(received, 1).get(0).getString("id"));

        web.data(PLUGIN, "unregister", new JSONObject());
        assertFalse(enabled(OppoPushService.class));
    }

    @Test
    @Config(shadows = PlayServicesAvailable.class, instrumentedPackages = "com.google.android.gms.common")
    public void fcmReachesFirebaseAndShowsOnlyTheOwnersLiveMessages() throws Exception {
        ShadowBuild.setManufacturer("Google");
        // Whatever Firebase asks of its servers is answered on loopback.
        LocalHttps https = new LocalHttps();
        WebLayer web = WebLayer.start();
        String errors = web.listen(PLUGIN, "registrationError");
        String received = web.listen(PLUGIN, "pushNotificationReceived");
        String taps = web.listen(PLUGIN, "pushNotificationActionPerformed");
        assertTrue(register(web).getBoolean("success"));
        assertFalse(FirebaseApp.getApps(web.activity()).isEmpty());
        assertTrue(enabled(FcmPushService.class));
        // No real Firebase project answers here, so the token request fails and is reported.
        assertEquals("fcm", web.awaitEvents(errors, 1).get(0).getString("provider"));

        FcmPushService service = Robolectric.buildService(FcmPushService.class).create().get();
        // Of the three messages, one is for another user and one expired in 2020. Only the third
        // gives an event and a notification, tagged "zalvitro_push:" plus its notificationId.
        for (String data : new String[] {payload("someone-else", "2099-01-01T00:00:00Z"),
            payload("u1", "2020-01-01T00:00:00Z"), payload("u1", "2099-01-01T00:00:00Z")}) {
            Map<String, String> message = new HashMap<>();
            message.put(PushMessages.EXTRA, data);
            message.put("title", "订单");
            message.put("body", "已发货");
            service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(message).build());
        }
        assertEquals(1, web.awaitEvents(received, 1).size());
        assertEquals("已发货", web.events(received).get(0).getString("body"));
        NotificationManager notifications = web.activity().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getActiveNotifications().length);
        assertEquals("zalvitro_push:n1", shadowOf(notifications).getActiveNotifications()[0].getTag());

        // An activity intent carrying a payload is reported as pushNotificationActionPerformed
        // with actionId "tap".
        web.controller.newIntent(new Intent().putExtra(PushMessages.EXTRA, payload("u1", "2099-01-01T00:00:00Z")));
        assertEquals("tap", web.awaitEvents(taps, 1).get(0).getString("actionId"));
        https.close();
    }

    @Test
    public void aNewProcessRestoresTheStoredVivoSession() {
        Application app = RuntimeEnvironment.getApplication();
        // Stores what an earlier process would have saved: provider vivo for owner u1. Calling
        // onCreate again then re-enables both the app's vivo receiver and the vivo SDK's
        // CommandClientService.
        app.getSharedPreferences("zalvitro_direct_push", 0).edit()
            .putString("provider", "vivo").putString("owner", "u1").commit();
        app.onCreate();
        assertTrue(enabled(VivoPushReceiver.class));
        assertTrue(enabled(com.vivo.push.sdk.service.CommandClientService.class));
    }
}
