/*
 * Orders highlight frames by sequence number, breaking ties with a normalized writer id, to decide
 * whether an incoming frame may replace the receiver's current one.
 */
package com.zalvitro.cn.projector;

import java.util.Locale;

final class ProjectorHighlightVersionRule {

    static final String LEGACY_PHONE_WRITER_ID = "1-phone-legacy";
    static final String RECEIVER_WRITER_ID = "0-receiver";

    private ProjectorHighlightVersionRule() {
    }

    static boolean acceptsFrame(long frameSeq, String frameWriter, long receiverSeq, String receiverWriter) {
        // A negative sequence means the frame carries no version, so it is always accepted.
        if (frameSeq < 0L) return true;
        String normalizedFrameWriter = normalizeWriter(frameWriter, LEGACY_PHONE_WRITER_ID);
        String normalizedReceiverWriter = normalizeWriter(receiverWriter, RECEIVER_WRITER_ID);
        // A frame with an equal sequence and writer is still accepted. At an equal sequence a
        // legacy phone frame beats the receiver, because "1-phone-legacy" sorts after
        // "0-receiver".
        return compare(frameSeq, normalizedFrameWriter, receiverSeq, normalizedReceiverWriter) >= 0;
    }

    static int compare(long leftSeq, String leftWriter, long rightSeq, String rightWriter) {
        if (leftSeq != rightSeq) return leftSeq < rightSeq ? -1 : 1;
        return leftWriter.compareTo(rightWriter);
    }

    static long nextReceiverSeq(long current, long targetFrameSeq) {
        // Always moves past the current value and jumps to the target if that is higher: current 7
        // and target 3 give 8; current -1 and target 5 give 5.
        return Math.max(Math.max(0L, current) + 1L, targetFrameSeq);
    }

    static String normalizeWriter(String writerId, String fallback) {
        String normalized = writerId == null ? "" : writerId.trim().toLowerCase(Locale.US);
        // For example, " Phone A!" becomes "phonea"; null, blank or fully stripped input falls
        // back.
        normalized = normalized.replaceAll("[^0-9a-z_-]", "");
        if (normalized.length() > 64) normalized = normalized.substring(0, 64);
        return normalized.isEmpty() ? fallback : normalized;
    }
}
