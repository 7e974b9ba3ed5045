/*
 * Identifies JPEG, PNG or WebP from leading signature bytes, returning image/png for null, shorter
 * than four bytes, or unrecognised data.
 */
package com.zalvitro.cn.projector;

public final class ProjectorMimeTypes {
    private ProjectorMimeTypes() {
    }

    public static String detect(byte[] bytes) {
        if (bytes != null && bytes.length >= 4) {
            // Masking with 0xff compares the signed Java byte as unsigned, so 0xff and 0x89 can
            // match.
            if ((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) return "image/jpeg";
            if ((bytes[0] & 0xff) == 0x89
                    && bytes[1] == 'P'
                    && bytes[2] == 'N'
                    && bytes[3] == 'G') return "image/png";
            // WebP needs 12 bytes: RIFF at offsets 0-3, then WEBP at 8-11 after the chunk size.
            if (bytes.length >= 12
                    && bytes[0] == 'R'
                    && bytes[1] == 'I'
                    && bytes[2] == 'F'
                    && bytes[3] == 'F'
                    && bytes[8] == 'W'
                    && bytes[9] == 'E'
                    && bytes[10] == 'B'
                    && bytes[11] == 'P') return "image/webp";
        }
        return "image/png";
    }
}
