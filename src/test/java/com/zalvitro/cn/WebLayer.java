package com.zalvitro.cn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The web layer's side of Capacitor's bridge: posts plugin calls to the androidBridge interface
 * and reads the window.Capacitor.fromNative answers back from the evaluated scripts.
 */
public final class WebLayer {
    public final ActivityController<? extends BridgeActivity> controller;
    private final MessageHandler bridge;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int nextCallbackId;
    private int nextStartId;

    private WebLayer(ActivityController<? extends BridgeActivity> controller) {
        this.controller = controller;
        WebView webView = controller.get().getBridge().getWebView();
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** The host's part of the start: a current WebView is installed, then the activity starts. */
    public static WebLayer start() {
        RecordingWebView.scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        WebLayer web = new WebLayer(Robolectric.buildActivity(MainActivity.class).setup());
        web.idle();
        return web;
    }

    public BridgeActivity activity() {
        return controller.get();
    }

    /** Sends a call and waits for its answer: {success, data} or {success: false, error}. */
    public JSONObject call(String plugin, String method, JSONObject options) {
        return answer(send(plugin, method, options));
    }

    public JSONObject answer(String callbackId) {
        await(() -> !messages(callbackId).isEmpty());
        return messages(callbackId).get(0);
    }

    /** The resolved data of an answer, failing the test on a rejection. */
    public static JSONObject data(JSONObject answer) {
        if (!answer.optBoolean("success")) fail("rejected: " + answer);
        JSONObject data = answer.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /** Resolves the call's data, failing the test on a rejection. */
    public JSONObject data(String plugin, String method, JSONObject options) {
        return data(call(plugin, method, options));
    }

    /** The rejection message of a call that must be refused. */
    public String error(String plugin, String method, JSONObject options) {
        JSONObject answer = call(plugin, method, options);
        if (answer.optBoolean("success")) fail(method + " resolved: " + answer);
        return answer.optJSONObject("error").optString("message");
    }

    /** Adds a listener as the page does; its events arrive under the returned callback id. */
    public String listen(String plugin, String event) {
        return send(plugin, "addListener", json("eventName", event));
    }

    /** The data of each event delivered so far to a listener. */
    public List<JSONObject> events(String listener) {
        idle();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject message : messages(listener)) out.add(message.optJSONObject("data"));
        return out;
    }

    public List<JSONObject> awaitEvents(String listener, int count) {
        await(() -> events(listener).size() >= count);
        return events(listener);
    }

    /** The system's part for services: each started service intent reaches its service. */
    public void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++nextStartId);
        }
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting");
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static JSONObject json(Object... keysAndValues) {
        JSONObject out = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /** Posts a call as the page does; its answer, or a listener's events, come under the returned id. */
    public String send(String plugin, String method, JSONObject options) {
        String callbackId = "test-" + (++nextCallbackId);
        bridge.postMessage(json("callbackId", callbackId, "pluginId", plugin, "methodName", method,
            "options", options).toString());
        return callbackId;
    }

    private List<JSONObject> messages(String callbackId) {
        List<JSONObject> out = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : RecordingWebView.scripts) {
            if (!script.startsWith(prefix)) continue;
            try {
                JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                if (callbackId.equals(message.optString("callbackId"))) out.add(message);
            } catch (JSONException ignored) {
            }
        }
        return out;
    }
}
