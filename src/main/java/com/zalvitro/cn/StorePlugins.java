package com.zalvitro.cn;

import com.getcapacitor.BridgeActivity;

/**
 * Registers the plugins that only some app-store builds carry. This build carries none beyond
 * those MainActivity lists.
 */
final class StorePlugins {
    private StorePlugins() {
    }

    static void register(BridgeActivity activity) {
    }
}
