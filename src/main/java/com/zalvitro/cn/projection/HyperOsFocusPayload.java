/*
 * Builds the map that apply serializes into the focus-notification param, in one of two layouts
 * chosen by protocol version. Version 1 and below get a flat map with scene, title and content.
 * Higher versions wrap the same fields plus a business tag, a base-info block and an ordered list
 * of action references under a param_v2 root. Both layouts start from commonPayload. The action
 * key constants are shared with HyperOsFocusNotificationCompat, which binds Notification actions
 * under the same keys this payload refers to.
 */
package com.zalvitro.cn.projection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HyperOsFocusPayload {
    private static final String BUSINESS = "beadHighlight";
    private static final String OS1_SCENE = "templateBaseScene";
    /**
     * Timeout written into every payload: 12 * 60 = 720.
     */
    private static final int TIMEOUT_MINUTES = 12 * 60;
    static final String PREVIOUS_ACTION_KEY = "miui.focus.action_1";
    static final String COMPLETE_ACTION_KEY = "miui.focus.action_complete";
    static final String NEXT_ACTION_KEY = "miui.focus.action_2";

    private HyperOsFocusPayload() {
    }

    /**
     * The shorter overloads fill in an empty progress text, and then completionVisible false,
     * before reaching the full version.
     */
    static Map<String, Object> create(
            int protocolVersion,
            String titleText,
            int colorNumber,
            int currentIndex,
            int totalCount,
            boolean hasPrevious,
            boolean hasNext
    ) {
        return create(protocolVersion, titleText, colorNumber,
                currentIndex, totalCount, hasPrevious, hasNext, "");
    }

    static Map<String, Object> create(
            int protocolVersion,
            String titleText,
            int colorNumber,
            int currentIndex,
            int totalCount,
            boolean hasPrevious,
            boolean hasNext,
            String progressText
    ) {
        return create(protocolVersion, titleText, colorNumber, currentIndex,
                totalCount, hasPrevious, hasNext, progressText, false);
    }

    static Map<String, Object> create(
            int protocolVersion,
            String titleText,
            int colorNumber,
            int currentIndex,
            int totalCount,
            boolean hasPrevious,
            boolean hasNext,
            String progressText,
            boolean completionVisible
    ) {
        // The decorated title is what gets displayed, and the raw titleText is passed on
        // separately as the ticker. currentIndex and totalCount are not read here, so callers pass
        // a ready-made progressText.
        String title = titleText(titleText, colorNumber);
        // Any version at or below 1, including 0, takes the flat layout. apply only calls here
        // after isKnownProtocol, so on that path this branch means exactly version 1.
        if (protocolVersion <= 1) {
            return os1Payload(title, progressText, titleText);
        }
        return os2AndLaterPayload(title, progressText, titleText,
                hasPrevious, hasNext, completionVisible);
    }

    /**
     * A negative colorNumber means no count suffix. Example: base "Red" with 12 gives "Red·12颗",
     * and with -1 it stays "Red".
     */
    static String titleText(String baseTitle, int colorNumber) {
        if (colorNumber < 0) {
            return baseTitle;
        }
        return baseTitle + "·" + colorNumber + "颗";
    }

    static String progressText(int currentIndex, int totalCount) {
        // currentIndex is zero-based but shown one-based. Index 2 of 5 gives "第 3/5 色 · " followed
        // by whatever ProjectionSelectionLogic.progressPercentText returns for (2, 5).
        return "第 " + (currentIndex + 1) + "/" + totalCount + " 色"
                + " · " + ProjectionSelectionLogic.progressPercentText(
                        currentIndex, totalCount);
    }

    private static Map<String, Object> os1Payload(String title,
                                                  String content,
                                                  String ticker) {
        Map<String, Object> payload = commonPayload(title, ticker);
        payload.put("scene", OS1_SCENE);
        payload.put("title", title);
        payload.put("content", content);
        return payload;
    }

    private static Map<String, Object> os2AndLaterPayload(
            String title,
            String content,
            String ticker,
            boolean hasPrevious,
            boolean hasNext,
            boolean hasComplete
    ) {
        Map<String, Object> param = commonPayload(title, ticker);
        param.put("business", BUSINESS);

        Map<String, Object> baseInfo = new LinkedHashMap<>();
        // The type is fixed at 1 for every later-protocol payload.
        baseInfo.put("type", 1);
        baseInfo.put("title", title);
        baseInfo.put("content", content);
        param.put("baseInfo", baseInfo);

        // References are added in previous, complete, next order, skipping disabled ones, and
        // apply relies on this same order when it binds notification actions to these keys.
        List<Map<String, Object>> actions = new ArrayList<>();
        if (hasPrevious) {
            actions.add(actionReference(PREVIOUS_ACTION_KEY));
        }
        if (hasComplete) {
            actions.add(actionReference(COMPLETE_ACTION_KEY));
        }
        if (hasNext) {
            actions.add(actionReference(NEXT_ACTION_KEY));
        }
        // When no button is enabled, the actions field is left out entirely rather than sent as an
        // empty list.
        if (!actions.isEmpty()) {
            param.put("actions", actions);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("param_v2", param);
        return root;
    }

    private static Map<String, Object> commonPayload(String title, String ticker) {
        // LinkedHashMap keeps the fields in insertion order.
        Map<String, Object> payload = new LinkedHashMap<>();
        // This protocol field is always 1 whatever the detected version, since the version only
        // selects the layout.
        payload.put("protocol", 1);
        payload.put("enableFloat", true);
        payload.put("islandFirstFloat", true);
        payload.put("updatable", true);
        payload.put("reopen", "reopen");
        payload.put("timeout", TIMEOUT_MINUTES);
        payload.put("filterWhenNoPermission", false);
        payload.put("ticker", ticker);
        payload.put("aodTitle", title);
        return payload;
    }

    private static Map<String, Object> actionReference(String actionKey) {
        Map<String, Object> reference = new LinkedHashMap<>();
        reference.put("action", actionKey);
        return reference;
    }

    /**
     * The accepted range is 1 to 3 inclusive. 0, which is read when the setting is absent, is
     * rejected, and so is anything above 3.
     */
    static boolean isKnownProtocol(int protocolVersion) {
        return protocolVersion >= 1 && protocolVersion <= 3;
    }
}
