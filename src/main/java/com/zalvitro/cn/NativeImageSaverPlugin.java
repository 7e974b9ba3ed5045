/*
 * Takes base64 image data from the web layer and stores it as a gallery image, resolving with the
 * new item's URI. save checks the storage permission on older Android versions and, when it must
 * be requested, routes through savePermissionCallback; both paths end in saveImage. saveImage
 * normalizes the MIME type and file name, decodes the data and calls writeToMediaStore, which on
 * Android 10 and later inserts a pending MediaStore row and on older versions writes a file
 * directly and asks the media scanner to index it.
 */
package com.zalvitro.cn;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Saves a base64 image under Pictures/ZalviTro. WRITE_EXTERNAL_STORAGE is requested only below
 * Android 10.
 */
@CapacitorPlugin(
    name = "NativeImageSaver",
    permissions = {
        @Permission(
            alias = NativeImageSaverPlugin.SAVE_GALLERY,
            strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }
        )
    }
)
public class NativeImageSaverPlugin extends Plugin {

    private static final String TAG = "NativeImageSaver";
    // Alias for the permission declared in the annotation; package-visible because the annotation
    // refers to it.
    static final String SAVE_GALLERY = "saveGallery";

    @PluginMethod
    public void save(PluginCall call) {
        // From Android 10 the MediaStore insert needs no storage permission, so the check is
        // skipped there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            && getPermissionState(SAVE_GALLERY) != PermissionState.GRANTED) {
            // The call is kept and handed to savePermissionCallback by name once the user answers.
            requestPermissionForAlias(SAVE_GALLERY, call, "savePermissionCallback");
            return;
        }
        saveImage(call);
    }

    @PermissionCallback
    private void savePermissionCallback(PluginCall call) {
        // A denied or dismissed prompt rejects the call and nothing is written.
        if (getPermissionState(SAVE_GALLERY) != PermissionState.GRANTED) {
            call.reject("没有相册写入权限");
            return;
        }
        saveImage(call);
    }

    private void saveImage(PluginCall call) {
        String base64 = call.getString("data");
        // Missing or empty data rejects before any decoding.
        if (base64 == null || base64.isEmpty()) {
            call.reject("缺少图片数据");
            return;
        }

        // Defaults apply when the keys are absent: JPEG and the base name zalvitro-image.
        String mimeType = normalizeMimeType(call.getString("mimeType", "image/jpeg"));
        String filename = sanitizeFilename(call.getString("filename", "zalvitro-image"), mimeType);

        try {
            // Base64.decode throws IllegalArgumentException on malformed input, caught below as a
            // format error kept apart from write failures.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Log.i(TAG, "[INTENT:save_image] [STATE:start] [NEXT:write_mediastore] mimeType="
                + mimeType + " bytes=" + bytes.length + " filename=" + filename);
            Uri uri = writeToMediaStore(bytes, filename, mimeType);

            JSObject result = new JSObject();
            result.put("uri", uri.toString());
            Log.i(TAG, "[INTENT:save_image] [STATE:done] [NEXT:resolve] uri=" + uri);
            call.resolve(result);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "[INTENT:save_image] [STATE:decode_fail] [NEXT:reject] message=" + e.getMessage(), e);
            call.reject("图片数据格式错误", e);
        } catch (Exception e) {
            Log.e(TAG, "[INTENT:save_image] [STATE:write_fail] [NEXT:reject] message=" + e.getMessage(), e);
            call.reject("保存图片失败", e);
        }
    }

    private Uri writeToMediaStore(byte[] bytes, String filename, String mimeType) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return writeToLegacyPictures(bytes, filename, mimeType);
        }

        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ZalviTro");
        // IS_PENDING set to 1 hides the row from other apps until the bytes are written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("MediaStore insert returned null");
        }

        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("MediaStore output stream is null");
            }
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            // A failed write removes the inserted row so no empty image stays in the gallery, then
            // rethrows to saveImage.
            resolver.delete(uri, null, null);
            throw e;
        }

        ContentValues publishValues = new ContentValues();
        publishValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // Clearing IS_PENDING publishes the finished image.
        resolver.update(uri, publishValues, null, null);
        return uri;
    }

    private Uri writeToLegacyPictures(byte[] bytes, String filename, String mimeType) throws IOException {
        File picturesDir = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "ZalviTro"
        );
        if (!picturesDir.exists() && !picturesDir.mkdirs()) {
            throw new IOException("Failed to create Pictures/ZalviTro directory");
        }

        File file = uniqueFile(picturesDir, filename);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            out.flush();
        }
        // Files written directly are not in MediaStore until scanned; the scan runs asynchronously
        // and no completion callback is passed.
        MediaScannerConnection.scanFile(
            getContext(),
            new String[] { file.getAbsolutePath() },
            new String[] { mimeType },
            null
        );
        return Uri.fromFile(file);
    }

    // Keeps the name if free, otherwise tries base_1 up to base_999, e.g. photo.jpg then
    // photo_1.jpg, and finally appends the current milliseconds.
    private File uniqueFile(File dir, String filename) {
        File file = new File(dir, filename);
        if (!file.exists()) {
            return file;
        }

        int dot = filename.lastIndexOf('.');
        // No dot, or a dot at index 0, leaves the whole name as base with an empty suffix.
        String base = dot > 0 ? filename.substring(0, dot) : filename;
        String suffix = dot > 0 ? filename.substring(dot) : "";
        for (int index = 1; index < 1000; index += 1) {
            File candidate = new File(dir, base + "_" + index + suffix);
            if (!candidate.exists()) {
                return candidate;
            }
        }
        return new File(dir, base + "_" + System.currentTimeMillis() + suffix);
    }

    private String normalizeMimeType(String mimeType) {
        if (mimeType == null) return "image/jpeg";
        // Matching ignores case: IMAGE/PNG becomes image/png, while image/heic or any other type
        // becomes image/jpeg.
        String normalized = mimeType.toLowerCase(Locale.ROOT);
        if (normalized.equals("image/png") || normalized.equals("image/webp") || normalized.equals("image/gif")) {
            return normalized;
        }
        return "image/jpeg";
    }

    private String sanitizeFilename(String filename, String mimeType) {
        String value = (filename == null ? "" : filename.trim());
        if (value.isEmpty()) value = "zalvitro-image";
        // Each run of reserved characters or whitespace becomes one underscore, then edge
        // underscores are trimmed, e.g. my photo?.png becomes my_photo_.png.
        value = value.replaceAll("[\\\\/:*?\"<>|#%{}\\[\\]^~`;\\s]+", "_");
        value = value.replaceAll("^_+|_+$", "");
        // A name made only of replaced characters falls back to the default.
        if (value.isEmpty()) value = "zalvitro-image";

        String extension = extensionForMimeType(mimeType);
        String lower = value.toLowerCase(Locale.ROOT);
        // The extension check ignores case, so A.PNG keeps its name for image/png, whereas
        // photo.png saved as JPEG becomes photo.png.jpg.
        if (!lower.endsWith("." + extension)) {
            value = value + "." + extension;
        }
        if (value.length() > 120) {
            // Truncation keeps the result at exactly 120 characters with the extension intact: 119
            // minus the extension length, plus the dot and extension, e.g. 116 + 1 + 3 for jpg.
            value = value.substring(0, 119 - extension.length()) + "." + extension;
        }
        return value;
    }

    private String extensionForMimeType(String mimeType) {
        if ("image/png".equals(mimeType)) return "png";
        if ("image/webp".equals(mimeType)) return "webp";
        if ("image/gif".equals(mimeType)) return "gif";
        return "jpg";
    }
}
