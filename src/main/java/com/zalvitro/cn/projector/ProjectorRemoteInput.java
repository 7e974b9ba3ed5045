/*
 * Converts Android key codes into the remote key names used by the projector UI and decides, from
 * which panels are open, whether a key is handled or the root screen should exit. All methods are
 * pure static functions with no shared state.
 */
package com.zalvitro.cn.projector;

import android.view.KeyEvent;

public final class ProjectorRemoteInput {
    private ProjectorRemoteInput() {}

    /**
     * Several physical keys map to one name, for example DPAD_CENTER and ENTER both become
     * "confirm"; any unlisted code gives null.
     */
    public static String toRemoteKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return "up";
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return "down";
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return "left";
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return "right";
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) return "confirm";
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) return "volume-up";
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return "volume-down";
        if (isBackKey(keyCode)) return "back";
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS || keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
            return "menu";
        }
        return null;
    }

    public static boolean isBackKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE;
    }

    /** True when none of the panels is open. */
    public static boolean shouldExitRoot(boolean controlMenuOpen, boolean calibrationStudio, boolean outputSettingsOpen, boolean remotePanelOpen) {
        return !controlMenuOpen && !calibrationStudio && !outputSettingsOpen && !remotePanelOpen;
    }

    public static boolean shouldDispatch(String key, boolean remotePanel, boolean outputSettings, boolean controlMenu, boolean calibration) {
        if (key == null) return false;
        // Menu is dispatched even when no panel is open, so it can open the control menu from the
        // root screen.
        if ("menu".equals(key)) return true;
        // 音量键仅在输出设置或校准时分发，控制菜单打开时不分发
        if ("volume-up".equals(key) || "volume-down".equals(key)) {
            return (outputSettings || calibration) && !controlMenu;
        }
        // Arrows, confirm and back are dispatched only while some panel is open; for example, back
        // with every flag false returns false.
        return remotePanel || outputSettings || controlMenu || calibration;
    }
}
