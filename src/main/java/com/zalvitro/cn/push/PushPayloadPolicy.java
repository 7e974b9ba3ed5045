package com.zalvitro.cn.push;

import java.time.Instant;

/** Which push payloads the app accepts: its protocol version, addressed, identified and unexpired. */
final class PushPayloadPolicy {
    static final int PROTOCOL_VERSION = 1;

    private PushPayloadPolicy() {
    }

    /** expiresAt is an ISO-8601 instant, e.g. "2026-12-31T00:00:00Z"; it must lie after now. */
    static boolean accepts(int protocolVersion, String recipientUserId, String notificationId,
                           String expiresAt, long now) {
        if (protocolVersion != PROTOCOL_VERSION || recipientUserId == null || recipientUserId.isEmpty()
                || notificationId == null || notificationId.isEmpty() || expiresAt == null) {
            return false;
        }
        try {
            return Instant.parse(expiresAt).toEpochMilli() > now;
        } catch (RuntimeException unparsable) {
            return false;
        }
    }
}
