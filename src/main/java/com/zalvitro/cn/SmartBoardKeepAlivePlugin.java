package com.zalvitro.cn;

import android.view.WindowManager;

import com.getcapacitor.annotation.CapacitorPlugin;

/** Keeps the smart board's screen on while enabled. */
@CapacitorPlugin(name = "SmartBoardKeepAlive")
public class SmartBoardKeepAlivePlugin extends WindowFlagPlugin {
    public SmartBoardKeepAlivePlugin() {
        super(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
