package com.zalvitro.cn;

import android.view.WindowManager;

import com.getcapacitor.annotation.CapacitorPlugin;

/** Keeps the page out of screenshots and screen recordings while enabled. */
@CapacitorPlugin(name = "ScreenProtection")
public class ScreenProtectionPlugin extends WindowFlagPlugin {
    public ScreenProtectionPlugin() {
        super(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
