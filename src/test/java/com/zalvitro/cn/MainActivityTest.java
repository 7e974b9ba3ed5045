/*
 * Starts MainActivity through WebLayer and checks the bridge setup: the plugins registered,
 * WebView settings, and how system-bar insets become CSS variables and padding. It also toggles
 * the two window-flag plugins and checks that remote keys reach a page listener only while the
 * control menu is open.
 */
package com.zalvitro.cn;

import static com.zalvitro.cn.WebLayer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    @Config(qualifiers = "xxhdpi")
    public void startsWithEveryPluginAHardenedWebViewAndTheSafeAreaVariables() {
        WebLayer web = WebLayer.start();
        for (String plugin : new String[] {"ProjectorReceiver", "SmartBoardKeepAlive", "NativeImageSaver",
            "LegacyGalleryPicker", "ScreenProtection", "ZalviTroPush", "ProjectionLiveActivity"}) {
            assertNotNull(plugin, web.activity().getBridge().getPlugin(plugin));
        }
        WebView webView = web.activity().getBridge().getWebView();
        assertEquals(100, webView.getSettings().getTextZoom());
        assertFalse(webView.getSettings().getSaveFormData());

        View parent = (View) webView.getParent();
        // Insets are in pixels: left 30, top 96, right 30, bottom 48.
        ViewCompat.dispatchApplyWindowInsets(parent, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(30, 96, 30, 48)).build());
        // The most recent evaluated script is taken as the one the inset change produced.
        String css = RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1);
        // 96 px top divided by density 3 gives 32, and 48 px bottom gives 16.
        assertTrue(css, css.contains("'--safe-area-inset-top','32px'"));
        assertTrue(css, css.contains("'--safe-area-inset-bottom','16px'"));
        // Side insets stay as view padding in pixels, while the top goes to the page as a CSS
        // variable instead of padding.
        assertEquals(30, parent.getPaddingLeft());
        assertEquals(0, parent.getPaddingTop());
    }

    @Test
    public void windowFlagPluginsSetAndClearTheirFlags() {
        WebLayer web = WebLayer.start();
        // Flags are kept as strings so name and flag fit one String array.
        String[][] plugins = {{"ScreenProtection", "" + WindowManager.LayoutParams.FLAG_SECURE},
            {"SmartBoardKeepAlive", "" + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON}};
        for (String[] plugin : plugins) {
            int flag = Integer.parseInt(plugin[1]);
            web.data(plugin[0], "enable", new JSONObject());
            // Masking checks only this flag, ignoring other window flags.
            assertEquals(flag, web.activity().getWindow().getAttributes().flags & flag);
            web.data(plugin[0], "disable", new JSONObject());
            assertEquals(0, web.activity().getWindow().getAttributes().flags & flag);
        }
    }

    @Test
    public void remoteKeysReachThePageOnlyWhileAPanelIsOpen() {
        WebLayer web = WebLayer.start();
        String keys = web.listen("ProjectorReceiver", "remoteKey");
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);

        web.data("ProjectorReceiver", "setControlMenuMode", json("open", true));
        // With the panel open the activity consumes the key and the page gets "down".
        assertTrue(web.activity().dispatchKeyEvent(down));
        assertEquals("down", web.awaitEvents(keys, 1).get(0).optString("key"));

        web.data("ProjectorReceiver", "setControlMenuMode", json("open", false));
        web.activity().dispatchKeyEvent(down);
        // With the panel closed the event count stays at one.
        assertEquals(1, web.events(keys).size());
    }
}
