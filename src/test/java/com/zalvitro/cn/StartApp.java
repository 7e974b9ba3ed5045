/*
 * Launches MainActivity through WebLayer and prints to standard output the activity class, the
 * loaded page, the registered plugin names and the injected safe-area scripts, with Android log
 * output sent there too.
 */
package com.zalvitro.cn;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;

/** The README's start command: launches MainActivity as the host does and shows what it did. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        WebLayer web = WebLayer.start();
        System.out.println("== started " + web.activity().getClass().getName()
            + ", page " + web.activity().getBridge().getWebView().getUrl());
        // Plugin names come from Bridge's private "plugins" map via reflection.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("== plugins loaded: " + ((Map<?, ?>) plugins.get(web.activity().getBridge())).keySet());
        // Only the safe-area scripts are printed out of all the recorded ones.
        for (String script : RecordingWebView.scripts) {
            if (script.contains("--safe-area-inset")) System.out.println("== injected " + script);
        }
    }
}
