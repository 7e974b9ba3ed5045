/*
 * Checks a remote JSON manifest for a newer build, downloads the APK into the cache directory
 * while hashing and size-capping it, and verifies its package name, version and signing
 * certificate against the manifest and the installed app. It then hands the file to the system
 * installer through a FileProvider URI. One process-wide instance keeps the update state in
 * volatile fields, and setState pushes each change as a JSON snapshot to ProjectorReceiverBridge.
 * startUpdate falls back to checkForUpdate until a newer manifest is held, so a check must succeed
 * before anything is downloaded. Background work runs on a single-thread executor, and
 * handleResume continues or resets an install when the app returns to the foreground.
 */
package com.zalvitro.cn.projector;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 一体机内置升级器：检测、下载、校验并安装更新。
 */
public final class ProjectorUpdateManager {
  private static final String TAG = "ProjectorUpdate";
  private static final String MANIFEST_URL =
      "https://updates.example/static/projector/Projector-latest.json";
  private static final String UPDATE_HOST = "updates.example";
  private static final String UPDATE_PATH_PREFIX = "/static/projector/";
  /**
   * Cap on the manifest body, 256 KiB. readLimited enforces it while streaming, so an oversized
   * response fails before it is fully buffered.
   */
  private static final int MAX_MANIFEST_BYTES = 256 * 1024;
  /**
   * Ceiling of 64 MiB (67,108,864 bytes). It is checked against the manifest's declared size, the
   * Content-Length header and the running byte count.
   */
  private static final long MAX_APK_BYTES = 64L * 1024L * 1024L;

  /**
   * Volatile so that the double-checked locking in getInstance publishes a fully constructed
   * object.
   */
  private static volatile ProjectorUpdateManager instance;

  private final Context context;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Set by compareAndSet before background work is queued and cleared in that task's finally
   * block. While it is true, checkForUpdate and the download path of startUpdate return without
   * doing anything.
   */
  private final AtomicBoolean working = new AtomicBoolean(false);

  /**
   * Phases written by setState: idle, checking, available, latest, downloading,
   * permission_required, installing and error.
   */
  private volatile String phase = "idle";
  private volatile String message = "";
  private volatile int progress = 0;
  private volatile UpdateManifest latestManifest;
  /**
   * Together with pendingVersionCode and pendingSha256, this identifies the manifest that the last
   * verified download belongs to. A cached file is reused only when the version code and the hash
   * both match.
   */
  private volatile File pendingApk;
  private volatile long pendingVersionCode = -1L;
  private volatile String pendingSha256;
  /**
   * handleResume ignores resumes that come within 1000 ms of this timestamp.
   */
  private volatile long installerLaunchedAt = 0L;

  private ProjectorUpdateManager(Context context) {
    // Keeps the application context, so the long-lived singleton holds no Activity.
    this.context = context.getApplicationContext();
  }

  /**
   * Only the first caller's context is used; contexts passed later are ignored.
   */
  public static ProjectorUpdateManager getInstance(Context context) {
    if (instance == null) {
      synchronized (ProjectorUpdateManager.class) {
        if (instance == null) {
          instance = new ProjectorUpdateManager(context);
        }
      }
    }
    return instance;
  }

  public JSObject statusJson() {
    JSObject out = new JSObject();
    out.put("phase", phase);
    out.put("currentVersionName", "1.2.9");
    out.put("currentVersionCode", 1020901);
    out.put("progress", progress);
    out.put("message", message);
    // Reads the field once into a local, so all three latest fields come from the same manifest
    // even if a check replaces it meanwhile.
    UpdateManifest manifest = latestManifest;
    if (manifest != null) {
      out.put("latestVersionName", manifest.versionName);
      out.put("latestVersionCode", manifest.versionCode);
      out.put("notes", manifest.notes);
    }
    return out;
  }

  public void checkForUpdate() {
    if (!working.compareAndSet(false, true)) return;
    setState("checking", 0, "正在检查更新");
    executor.execute(() -> {
      try {
        UpdateManifest manifest = fetchManifest();
        // Clears a cached APK from an older manifest before the new manifest is stored, so
        // startUpdate cannot reuse it.
        clearPendingApkIfStale(manifest);
        latestManifest = manifest;
        // Compares against the same hardcoded current version code that statusJson reports. An
        // equal code counts as latest.
        if (manifest.versionCode > 1020901L) {
          setState("available", 0, "发现新版本 " + manifest.versionName);
        } else {
          setState("latest", 100, "已是最新版");
        }
        Log.i(TAG, "[INTENT: check] [STATE: success] [current=1020901"
            + "] [latest=" + manifest.versionCode + "]");
      } catch (Exception e) {
        // The error phase leaves latestManifest at its previous value.
        fail("检查更新失败", e);
      } finally {
        working.set(false);
      }
    });
  }

  /**
   * Three paths: with no newer manifest, it runs a check instead; with a matching cached APK, it
   * installs that file; otherwise it downloads in the background.
   */
  public void startUpdate() {
    UpdateManifest manifest = latestManifest;
    if (manifest == null || manifest.versionCode <= 1020901L) {
      checkForUpdate();
      return;
    }

    File apk = pendingApk;
    // Even on a match, verifyPackage runs again because the file on disk may have changed. On
    // failure the cached file is deleted and the method falls through to a fresh download.
    if (apk != null && apk.isFile()
        && pendingVersionCode == manifest.versionCode
        && manifest.sha256.equals(pendingSha256)) {
      try {
        verifyPackage(apk, manifest);
        requestInstall(apk);
        return;
      } catch (Exception e) {
        clearPendingApk();
        Log.w(TAG, "[INTENT: cached-update] [STATE: invalid] [NEXT: redownload]", e);
      }
    }

    if (!working.compareAndSet(false, true)) return;
    setState("downloading", 0, "正在下载更新");
    executor.execute(() -> {
      try {
        File downloaded = downloadAndVerify(manifest);
        // The pending fields are set only after downloadAndVerify returns, so a failed download
        // never leaves a pending entry.
        pendingApk = downloaded;
        pendingVersionCode = manifest.versionCode;
        pendingSha256 = manifest.sha256;
        requestInstall(downloaded);
      } catch (Exception e) {
        fail("更新下载或校验失败", e);
      } finally {
        working.set(false);
      }
    });
  }

  public void handleResume() {
    File apk = pendingApk;
    // After the unknown-sources screen: if the permission is still missing on Android O or later,
    // the phase reverts to available for a retry. Otherwise the installer is launched with the
    // pending file.
    if ("permission_required".equals(phase) && apk != null && apk.isFile()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && !context.getPackageManager().canRequestPackageInstalls()) {
        setState("available", 100, "未获得安装权限，可重试");
      } else {
        launchInstaller(apk);
      }
    } else if ("installing".equals(phase)
        && System.currentTimeMillis() - installerLaunchedAt > 1000L) {
      // 返回应用后仍处于安装阶段，视为安装未完成，允许重试。
      setState("available", 100, "安装未完成，可重试");
    }
  }

  private UpdateManifest fetchManifest() throws Exception {
    Log.i(TAG, "[INTENT: check] [STATE: request] [host=" + UPDATE_HOST + "]");
    // Connect and read timeouts are both 15 s.
    HttpURLConnection conn = openConnection(new URL(MANIFEST_URL), 15000, 15000);
    conn.setRequestProperty("Accept", "application/json");
    try {
      int code = conn.getResponseCode();
      Log.i(TAG, "[INTENT: check] [STATE: response] [http=" + code + "]");
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IllegalStateException("更新清单 HTTP " + code);
      }
      byte[] body = readLimited(conn.getInputStream(), MAX_MANIFEST_BYTES);
      JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
      // Hashes are lowercased to match the lowercase output of hex. A missing required key makes
      // getString or getLong throw. A missing size defaults to -1, which validateManifest rejects.
      UpdateManifest manifest = new UpdateManifest(
          json.getString("versionName"),
          json.getLong("versionCode"),
          json.getString("url"),
          json.getString("sha256").toLowerCase(Locale.ROOT),
          json.getString("signingCertificateSha256").toLowerCase(Locale.ROOT),
          json.optLong("size", -1L),
          json.optString("notes", ""));
      validateManifest(manifest);
      return manifest;
    } finally {
      conn.disconnect();
    }
  }

  private void validateManifest(UpdateManifest manifest) throws Exception {
    URL apkUrl = new URL(manifest.url);
    // The URL must use https, the exact update host and the path prefix. Because openConnection
    // disables redirects, the download cannot move elsewhere.
    if (!"https".equalsIgnoreCase(apkUrl.getProtocol())
        || !UPDATE_HOST.equalsIgnoreCase(apkUrl.getHost())
        || !apkUrl.getPath().startsWith(UPDATE_PATH_PREFIX)) {
      throw new IllegalArgumentException("更新地址不可信");
    }
    if (!manifest.sha256.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("更新摘要格式错误");
    }
    if (!manifest.signingCertificateSha256.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("更新签名摘要格式错误");
    }
    // Comparing against the installed app's certificate refuses a manifest that names another
    // signer before anything is downloaded.
    if (!manifest.signingCertificateSha256.equals(installedSigningCertificateSha256())) {
      throw new SecurityException("更新清单签名证书与当前应用不匹配");
    }
    // The size must lie in 1..MAX_APK_BYTES. For example, 70,000,000 is rejected because the limit
    // is 67,108,864.
    if (manifest.size <= 0 || manifest.size > MAX_APK_BYTES) {
      throw new IllegalArgumentException("更新包大小无效");
    }
    if (manifest.versionCode <= 0 || manifest.versionName.trim().isEmpty()) {
      throw new IllegalArgumentException("更新版本无效");
    }
  }

  private File downloadAndVerify(UpdateManifest manifest) throws Exception {
    File dir = new File(context.getCacheDir(), "projector-updates");
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IllegalStateException("无法创建更新缓存目录");
    }
    // Wiping the directory also deletes any previously pending APK stored there.
    clearDirectory(dir);
    // Bytes go to the .part file, and the target name appears only after the hash check passes.
    File temp = new File(dir, "projector-" + manifest.versionCode + ".apk.part");
    File target = new File(dir, "projector-" + manifest.versionCode + ".apk");

    // The long 120 s read timeout allows for slow APK transfers.
    HttpURLConnection conn = openConnection(new URL(manifest.url), 15000, 120000);
    try {
      int code = conn.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IllegalStateException("APK 下载 HTTP " + code);
      }
      // This is -1 when the header is absent; the running count then enforces the size alone.
      long contentLength = conn.getContentLengthLong();
      if (contentLength > MAX_APK_BYTES) {
        throw new IllegalStateException("APK 响应超过大小上限");
      }
      if (contentLength > 0 && contentLength != manifest.size) {
        throw new IllegalStateException("APK 响应大小与清单不匹配");
      }
      long expectedBytes = manifest.size;
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long total = 0L;
      int lastReported = -1;
      try (InputStream in = conn.getInputStream();
           FileOutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
          total += read;
          // Aborts mid-stream as soon as more bytes arrive than the manifest declared.
          if (total > manifest.size || total > MAX_APK_BYTES) {
            throw new IllegalStateException("APK 下载超过大小上限");
          }
          out.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          // Capped at 99 until verification ends. For example, 30,000,000 of 60,000,000 bytes
          // gives 50.
          int percent = expectedBytes > 0
              ? (int) Math.min(99L, (total * 100L) / expectedBytes) : 0;
          // Emits only on steps of at least 5 points, so a download sends roughly 20 status
          // events.
          if (percent >= lastReported + 5) {
            lastReported = percent;
            setState("downloading", percent, "正在下载更新");
          }
        }
        // Forces the data to disk before the file is renamed or copied.
        out.getFD().sync();
      }
      // validateManifest guarantees size > 0, so this catches a stream that ended early.
      if (manifest.size > 0 && total != manifest.size) {
        throw new IllegalStateException("APK 大小不匹配");
      }
      String sha256 = hex(digest.digest());
      if (!manifest.sha256.equals(sha256)) {
        throw new SecurityException("APK SHA-256 校验失败");
      }
      // If the rename fails, the file is copied instead and the .part file is deleted.
      if (!temp.renameTo(target)) {
        copyFile(temp, target);
        if (!temp.delete()) {
          Log.w(TAG, "[INTENT: cleanup-partial] [STATE: failed]");
        }
      }
      verifyPackage(target, manifest);
      setState("downloading", 100, "下载完成");
      Log.i(TAG, "[INTENT: download] [STATE: verified] [bytes=" + total
          + "] [sha256=" + sha256.substring(0, 12) + "]");
      return target;
    } finally {
      conn.disconnect();
      // Removes the .part file only when no target was produced, which means the download failed.
      if (temp.exists() && !target.exists() && !temp.delete()) {
        Log.w(TAG, "[INTENT: cleanup-partial] [STATE: failed]");
      }
    }
  }

  private void verifyPackage(File apk, UpdateManifest manifest) throws Exception {
    PackageManager pm = context.getPackageManager();
    // Android P and later use the signing-certificates flag; older versions use the legacy
    // signatures.
    int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlag);
    if (info == null || !"com.zalvitro.cn".equals(info.packageName)) {
      throw new SecurityException("APK 包名不匹配");
    }
    // Android P and later read the full long version code.
    long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode() : info.versionCode;
    if (versionCode != manifest.versionCode) {
      throw new SecurityException("APK 版本与清单不匹配");
    }
    String actualCertificate = signingCertificateSha256(info);
    if (!manifest.signingCertificateSha256.equals(actualCertificate)) {
      throw new SecurityException("APK 签名证书不匹配");
    }
  }

  private String installedSigningCertificateSha256() throws Exception {
    PackageManager pm = context.getPackageManager();
    int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    return signingCertificateSha256(pm.getPackageInfo(context.getPackageName(), signatureFlag));
  }

  /**
   * Requires exactly one signer; zero or several throw. Returns the SHA-256 of the certificate
   * bytes as 64 lowercase hex characters.
   */
  private static String signingCertificateSha256(PackageInfo info) throws Exception {
    Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
        : info.signatures;
    if (signatures == null || signatures.length != 1) {
      throw new SecurityException("APK 签名者数量无效");
    }
    return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
  }

  private void requestInstall(File apk) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !context.getPackageManager().canRequestPackageInstalls()) {
      // The state is set before the settings screen opens, because handleResume keys on
      // permission_required to resume the install.
      setState("permission_required", 100, "请允许安装未知应用，返回后会继续安装");
      Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:com.zalvitro.cn"));
      settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        context.startActivity(settings);
        Log.i(TAG, "[INTENT: install-permission] [STATE: requested] [NEXT: resume-install]");
      } catch (ActivityNotFoundException e) {
        fail("无法打开安装权限设置", e);
      }
      return;
    }
    launchInstaller(apk);
  }

  private void launchInstaller(File apk) {
    try {
      Uri uri = FileProvider.getUriForFile(context,
          "com.zalvitro.cn.fileprovider", apk);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The timestamp and installing phase are set before startActivity, so an immediate resume
      // already sees them.
      installerLaunchedAt = System.currentTimeMillis();
      setState("installing", 100, "请确认安装更新");
      context.startActivity(intent);
      Log.i(TAG, "[INTENT: install] [STATE: installer-launched] [NEXT: system-confirmation]");
    } catch (RuntimeException e) {
      fail("无法启动系统安装器", e);
    }
  }

  private HttpURLConnection openConnection(
      URL url, int connectTimeoutMs, int readTimeoutMs) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(connectTimeoutMs);
    conn.setReadTimeout(readTimeoutMs);
    // With redirects off, a 3xx response fails the HTTP 200 check.
    conn.setInstanceFollowRedirects(false);
    conn.setUseCaches(false);
    conn.setRequestProperty("Cache-Control", "no-cache");
    conn.setRequestProperty("User-Agent", "ZalviTro-Projector/1.2.9");
    return conn;
  }

  private byte[] readLimited(InputStream source, int maxBytes) throws Exception {
    // Also closes the passed-in stream.
    try (InputStream in = source; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int total = 0;
      int read;
      while ((read = in.read(buffer)) != -1) {
        total += read;
        if (total > maxBytes) throw new IllegalStateException("更新清单过大");
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    }
  }

  /**
   * Deletes only direct children; a non-empty subdirectory fails to delete and is just logged.
   */
  private void clearDirectory(File dir) {
    File[] children = dir.listFiles();
    if (children == null) return;
    for (File child : children) {
      if (!child.delete()) Log.w(TAG, "[INTENT: cleanup-old-update] [STATE: failed]");
    }
  }

  private void clearPendingApkIfStale(UpdateManifest manifest) {
    File staleApk = pendingApk;
    if (staleApk == null) return;
    boolean sameUpdate = pendingVersionCode == manifest.versionCode
        && manifest.sha256.equals(pendingSha256);
    if (sameUpdate) return;
    clearPendingApk();
  }

  /**
   * The fields are reset before the file is deleted, so a failed delete still leaves no pending
   * entry.
   */
  private void clearPendingApk() {
    File staleApk = pendingApk;
    pendingApk = null;
    pendingVersionCode = -1L;
    pendingSha256 = null;
    if (staleApk != null && staleApk.exists() && !staleApk.delete()) {
      Log.w(TAG, "[INTENT: cleanup-stale-update] [STATE: failed]");
    }
  }

  private void copyFile(File from, File to) throws Exception {
    try (FileInputStream in = new FileInputStream(from);
         FileOutputStream out = new FileOutputStream(to)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
      out.getFD().sync();
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    // %02x on a Byte prints negative values as their unsigned two-digit form, so 32 digest bytes
    // always give 64 characters.
    for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value));
    return builder.toString();
  }

  /**
   * Every call emits a snapshot, from whichever thread calls it: the executor or the caller.
   */
  private void setState(String newPhase, int newProgress, String newMessage) {
    phase = newPhase;
    progress = newProgress;
    message = newMessage;
    ProjectorReceiverBridge.emitUpdateStatus(statusJson());
  }

  private void fail(String title, Exception cause) {
    String detail = cause.getMessage();
    String simpleName = cause.getClass().getSimpleName();
    // Produces, for example, 检查更新失败（IOException）：timeout, or just the title and class name when
    // there is no message.
    String text = detail != null && !detail.isEmpty() ? title + "（" + simpleName + "）：" + detail : title + "（" + simpleName + "）";
    setState("error", 0, text);
    Log.w(TAG, "[INTENT: update] [STATE: failed] [NEXT: retry]", cause);
  }

  /**
   * Immutable holder for the parsed manifest fields. The hash fields are already lowercased by
   * fetchManifest.
   */
  private static final class UpdateManifest {
    final String versionName;
    final long versionCode;
    final String url;
    final String sha256;
    final String signingCertificateSha256;
    final long size;
    final String notes;

    UpdateManifest(
        String versionName, long versionCode, String url, String sha256,
        String signingCertificateSha256, long size, String notes) {
      this.versionName = versionName;
      this.versionCode = versionCode;
      this.url = url;
      this.sha256 = sha256;
      this.signingCertificateSha256 = signingCertificateSha256;
      this.size = size;
      this.notes = notes;
    }
  }
}
