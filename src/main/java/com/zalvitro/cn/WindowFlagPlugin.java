package com.zalvitro.cn;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

/** A plugin whose enable and disable set and clear one flag of the activity's window. */
abstract class WindowFlagPlugin extends Plugin {
    private final int flag;

    WindowFlagPlugin(int flag) {
        this.flag = flag;
    }

    @PluginMethod
    public void enable(PluginCall call) {
        setFlag(call, true);
    }

    @PluginMethod
    public void disable(PluginCall call) {
        setFlag(call, false);
    }

    private void setFlag(PluginCall call, boolean enabled) {
        // Window flags may only change on the UI thread.
        getActivity().runOnUiThread(() -> {
            if (enabled) getActivity().getWindow().addFlags(flag);
            else getActivity().getWindow().clearFlags(flag);
            call.resolve();
        });
    }
}
