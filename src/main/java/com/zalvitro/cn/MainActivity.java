/*
 * Hosts the Capacitor web view, registers the app's native plugins and lays the page out edge to
 * edge. onCreate registers plugins before the bridge exists, then, like onResume, tunes the
 * WebView and installs an insets listener that pads left and right natively and hands top and
 * bottom insets to the page as CSS variables. Key presses are first offered to the projector
 * receiver and otherwise take the normal path.
 */
package com.zalvitro.cn;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalvitro.cn.projection.ProjectionLiveActivityPlugin;
import com.zalvitro.cn.projector.ProjectorReceiverBridge;
import com.zalvitro.cn.projector.ProjectorReceiverPlugin;
import com.zalvitro.cn.projector.ProjectorReceiverStore;
import com.zalvitro.cn.projector.ProjectorRemoteInput;
import com.zalvitro.cn.push.ZalviTroPushPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "ZalviTroMain";
    /**
     * Last values logged by injectSafeAreaCss; MIN_VALUE makes sure the first insets pass is
     * always logged.
     */
    private int lastLoggedTopSafeAreaCssPx = Integer.MIN_VALUE;
    private int lastLoggedBottomSafeAreaCssPx = Integer.MIN_VALUE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        StorePlugins.register(this);
        registerPlugin(ProjectorReceiverPlugin.class);
        registerPlugin(SmartBoardKeepAlivePlugin.class);
        registerPlugin(NativeImageSaverPlugin.class);
        registerPlugin(LegacyGalleryPickerPlugin.class);
        registerPlugin(ScreenProtectionPlugin.class);
        registerPlugin(ZalviTroPushPlugin.class);
        registerPlugin(ProjectionLiveActivityPlugin.class);

        super.onCreate(savedInstanceState);
        // Both steps need the bridge created by super.onCreate and return early without it;
        // onResume repeats them.
        hardenWebView();
        enterStandardEdgeToEdgeMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        hardenWebView();
        enterStandardEdgeToEdgeMode();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On the projector, remote-control presses go to the page while one of its panels is open;
        // a press that reaches the page is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Key-up events and presses the page does not take fall through to
            // super.dispatchKeyEvent.
            String key = ProjectorRemoteInput.toRemoteKey(event.getKeyCode());
            if (ProjectorRemoteInput.shouldDispatch(key, false, false,
                    ProjectorReceiverStore.isControlMenuOpen(), ProjectorReceiverStore.isCalibrating())
                && ProjectorReceiverBridge.emitRemoteKey(key, event.getRepeatCount())) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void hardenWebView() {
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();
        webView.setHapticFeedbackEnabled(false);
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setSaveFormData(false);
        // Ignore the system font scale so CSS px sizes stay fixed.
        webView.getSettings().setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Excludes the web view and all its descendants from autofill, available from API 26.
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    private void enterStandardEdgeToEdgeMode() {
        if (bridge == null || bridge.getWebView() == null) return;

        Window window = getWindow();
        // Content draws behind the system bars; the listener below supplies the insets instead.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // Below Android 15 the bar colors are set transparent explicitly; from that level on these
        // calls are skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        View webViewParent = (View) bridge.getWebView().getParent();
        // Setting the listener again on resume replaces the earlier one, so each insets pass is
        // handled once.
        ViewCompat.setOnApplyWindowInsetsListener(webViewParent, (view, insets) -> {
            int typeMask = WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout();
            Insets systemInsets = insets.getInsets(typeMask);
            boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            // Left and right insets, such as a landscape cutout, become native padding; top and
            // bottom are left to the page.
            view.setPadding(systemInsets.left, 0, systemInsets.right, 0);

            // Keep existing Web CSS tokens stable; the keyboard is not a safe-area value.
            injectSafeAreaCss(systemInsets.top, imeVisible ? 0 : systemInsets.bottom);

            // System-bar and cutout insets are reported as consumed so child views, including the
            // WebView, do not apply them again.
            return new WindowInsetsCompat.Builder(insets)
                .setInsets(typeMask, Insets.NONE)
                .build();
        });
        // Forces an insets pass now so the CSS variables are set without waiting for a layout
        // change.
        ViewCompat.requestApplyInsets(webViewParent);
    }

    private void injectSafeAreaCss(int topInset, int bottomInset) {
        WebView webView = bridge.getWebView();
        // Insets are in device pixels; dividing by density gives CSS px, e.g. a 63 px status bar
        // at density 2.625 becomes 24px.
        float density = getResources().getDisplayMetrics().density;
        int topCssPx = Math.round(topInset / density);
        int bottomCssPx = Math.round(bottomInset / density);
        // The script runs on every insets pass even when values are unchanged; only the log line
        // below is deduplicated.
        webView.evaluateJavascript(
            "(() => { const root = document.documentElement; if (!root) return;" +
                "root.style.setProperty('--safe-area-inset-top','" + topCssPx + "px');" +
                "root.style.setProperty('--safe-area-inset-bottom','" + bottomCssPx + "px'); })()",
            null
        );
        // Skips logging when both values match the previous pass.
        if (topCssPx == lastLoggedTopSafeAreaCssPx && bottomCssPx == lastLoggedBottomSafeAreaCssPx) {
            return;
        }
        lastLoggedTopSafeAreaCssPx = topCssPx;
        lastLoggedBottomSafeAreaCssPx = bottomCssPx;
        Log.d(TAG, "[INTENT: standard_edge_to_edge] [STATE: insets_applied] [NEXT: web_safe_area] "
            + "topCssPx=" + topCssPx + " bottomCssPx=" + bottomCssPx);
    }
}
