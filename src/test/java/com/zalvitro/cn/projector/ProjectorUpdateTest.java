/*
 * Checks the receiver's update check against a manifest served by LocalHttps. The app's own
 * package gets a known signing certificate, and its SHA-256, as lowercase hex, goes into the
 * manifest. With a download URL on updates.example, the check reaches "available"; the same
 * manifest with the URL on elsewhere.example ends in "error".
 */
package com.zalvitro.cn.projector;

import static com.zalvitro.cn.WebLayer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.content.pm.PackageInfo;
import android.content.pm.SigningInfo;

import com.zalvitro.cn.LocalHttps;
import com.zalvitro.cn.WebLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class ProjectorUpdateTest {
    private static final String PLUGIN = "ProjectorReceiver";
    private static final String MANIFEST = "/static/projector/Projector-latest.json";

    @Test
    public void checkUpdateReadsTheManifestAndRefusesAnUntrustedOne() throws Exception {
        byte[] certificate = {1, 2, 3, 4};
        PackageInfo own = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("com.zalvitro.cn");
        own.signingInfo = new SigningInfo();
        shadowOf(own.signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
        StringBuilder certificateSha = new StringBuilder();
        // "%02x" gives two lowercase hex digits per byte, 64 characters for the digest.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate)) {
            certificateSha.append(String.format("%02x", b));
        }
        try (LocalHttps https = new LocalHttps()) {
            WebLayer web = WebLayer.start();
            String updates = web.listen(PLUGIN, "updateStatusChanged");
            https.answer(MANIFEST, manifest("https://updates.example/static/projector/p.apk", certificateSha));
            web.data(PLUGIN, "checkUpdate", new JSONObject());
            // checkUpdate returns before the check finishes, so the status is polled until
            // "available".
            web.await(() -> "available".equals(web.data(PLUGIN, "getUpdateStatus", new JSONObject()).optString("phase")));
            JSONObject available = web.data(PLUGIN, "getUpdateStatus", new JSONObject());
            assertEquals(1021000, available.getInt("latestVersionCode"));
            assertEquals("更稳定的投影", available.getString("notes"));
            // Two events are awaited, the first being "checking" before the result.
            assertEquals("checking", web.awaitEvents(updates, 2).get(0).getString("phase"));
            assertTrue(https.requests.stream().anyMatch(r -> r.startsWith("GET " + MANIFEST)));

            // Only the host of the download URL differs from the first manifest.
            https.answer(MANIFEST, manifest("https://elsewhere.example/static/projector/p.apk", certificateSha));
            web.data(PLUGIN, "checkUpdate", new JSONObject());
            web.await(() -> "error".equals(web.data(PLUGIN, "getUpdateStatus", new JSONObject()).optString("phase")));
            assertTrue(web.data(PLUGIN, "getUpdateStatus", new JSONObject()).getString("message").contains("更新地址不可信"));
        }
    }

    private static String manifest(String url, CharSequence certificateSha) {
        // "ab" repeated 32 times is 64 hex digits, the length of a SHA-256 hex string.
        return json("versionName", "1.2.10", "versionCode", 1021000, "url", url,
            "sha256", "ab".repeat(32), "signingCertificateSha256", certificateSha.toString(),
            "size", 1024, "notes", "更稳定的投影").toString();
    }
}
