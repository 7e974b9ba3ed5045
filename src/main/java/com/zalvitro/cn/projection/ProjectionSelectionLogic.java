package com.zalvitro.cn.projection;

/** Pure rules of the colour selection: moves, optimistic commits and the percent shown. */
final class ProjectionSelectionLogic {
    private ProjectionSelectionLogic() {
    }

    /** The index after moving by offset, kept inside 0..total-1. */
    static int clampIndex(int current, int offset, int total) {
        if (total <= 0) return 0;
        return Math.max(0, Math.min(total - 1, current + offset));
    }

    /** A commit counts only against the same source, revision and token, for an index in the list. */
    static boolean matchesForCommit(
            String storedSourceKey,
            int storedRevision,
            String storedStateToken,
            String sourceKey,
            int revision,
            String stateToken,
            int selectedIndex,
            int totalCount) {
        return storedSourceKey != null && storedSourceKey.equals(sourceKey)
                && storedRevision == revision
                && storedStateToken != null && storedStateToken.equals(stateToken)
                && selectedIndex >= 0 && selectedIndex < totalCount;
    }

    /** The one-based position as a percent of the list, e.g. index 2 of 10 gives "30%". */
    static String progressPercentText(int currentIndex, int total) {
        if (total <= 0) return "0%";
        return (currentIndex + 1) * 100 / total + "%";
    }
}
