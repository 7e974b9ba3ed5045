/*
 * Lets the web layer pick one or more gallery images and get them back as copies in the app cache.
 * pick launches an ACTION_PICK intent for images, pickResult gathers the returned URIs through
 * collectUris, and copyToCache streams each one into a plugin-owned cache directory, answering
 * with path, MIME type, name and byte size. Each pick first deletes cached copies older than a
 * day, so returned paths stay usable for about that long. isSystemPickerAvailable only reports
 * whether the newer system photo picker exists; pick does not consult it.
 */
package com.zalvitro.cn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@CapacitorPlugin(name = "LegacyGalleryPicker")
public class LegacyGalleryPickerPlugin extends Plugin {

    private static final String TAG = "LegacyGalleryPicker";
    /**
     * Subdirectory of the app cache dir that holds every copy made by copyToCache and that
     * purgeStaleCache sweeps.
     */
    private static final String CACHE_DIR_NAME = "legacy-gallery-picker";
    /**
     * Upper bound applied by clampLimit, which in turn caps how many ClipData entries collectUris
     * takes.
     */
    private static final int MAX_LIMIT = 100;
    /**
     * 24 hours in milliseconds (86,400,000); copies older than this are deleted before the next
     * pick.
     */
    private static final long CACHE_TTL_MS = 24L * 60L * 60L * 1000L;

    @PluginMethod
    public void isSystemPickerAvailable(PluginCall call) {
        // Reports availability of the androidx photo picker; pick always uses ACTION_PICK, so this
        // value only informs the web side's choice.
        boolean available = ActivityResultContracts.PickVisualMedia.Companion.isPhotoPickerAvailable(getContext());
        Log.i(TAG, "[INTENT:probe_system_picker] [STATE:resolved] [NEXT:choose_picker] available=" + available);
        JSObject result = new JSObject();
        result.put("available", available);
        call.resolve(result);
    }

    @PluginMethod
    public void pick(PluginCall call) {
        // The limit is clamped here and read again from the saved call in pickResult; e.g. 250
        // becomes 100, while 0 or a missing value becomes 1.
        final int limit = clampLimit(call.getInt("limit", 1));
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        // EXTRA_ALLOW_MULTIPLE is only a request; the gallery app may still return more URIs than
        // the limit, which collectUris trims.
        if (limit > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        // Sweeping before each launch keeps the cache bounded while leaving copies younger than
        // CACHE_TTL_MS, which earlier results may still reference.
        purgeStaleCache();

        Log.i(TAG, "[INTENT:pick] [STATE:launch_gallery] [NEXT:await_result] limit=" + limit);
        try {
            // Capacitor keeps the call and routes the result to pickResult by this name, so
            // renaming that method requires changing the string.
            startActivityForResult(call, intent, "pickResult");
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "[INTENT:pick] [STATE:no_gallery_app] [NEXT:reject]");
            call.reject("NO_GALLERY_APP");
        }
    }

    @ActivityCallback
    private void pickResult(PluginCall call, ActivityResult result) {
        // Capacitor passes null when the saved call is gone; there is nothing to resolve then.
        if (call == null) return;
        Intent data = result.getData();

        // A cancel or missing data resolves with an empty files array rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            Log.i(TAG, "[INTENT:pick] [STATE:cancelled] [NEXT:resolve_empty]");
            call.resolve(emptyResult());
            return;
        }

        int limit = clampLimit(call.getInt("limit", 1));
        List<Uri> uris = collectUris(data, limit);
        if (uris.isEmpty()) {
            Log.i(TAG, "[INTENT:pick] [STATE:no_selection] [NEXT:resolve_empty]");
            call.resolve(emptyResult());
            return;
        }

        // Copies are attempted independently: a failed copy is logged and skipped, so two of three
        // succeeding resolves with two entries.
        JSArray files = new JSArray();
        int copyFailures = 0;
        for (Uri uri : uris) {
            try {
                files.put(copyToCache(uri));
            } catch (Exception e) {
                copyFailures++;
                Log.e(TAG, "[INTENT:pick] [STATE:copy_failed] [NEXT:skip_file] message=" + e.getMessage(), e);
            }
        }

        // Only when every copy failed does the call reject.
        if (files.length() == 0) {
            Log.e(TAG, "[INTENT:pick] [STATE:all_copies_failed] [NEXT:reject] picked=" + uris.size());
            call.reject("Error loading image");
            return;
        }

        Log.i(TAG, "[INTENT:pick] [STATE:done] [NEXT:resolve] picked=" + uris.size()
            + " copied=" + files.length() + " failed=" + copyFailures);
        JSObject resultObject = new JSObject();
        resultObject.put("files", files);
        call.resolve(resultObject);
    }

    /**
     * Multi-select results arrive in ClipData and single picks in getData; ClipData wins and is
     * capped at limit, e.g. 5 items with limit 3 yields the first 3.
     */
    private List<Uri> collectUris(Intent data, int limit) {
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount() && uris.size() < limit; i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
        } else {
            Uri uri = data.getData();
            if (uri != null) uris.add(uri);
        }
        return uris;
    }

    /**
     * Streams the URI's content into a newly named cache file and counts bytes while copying, so
     * size is the number of bytes written rather than a queried column.
     */
    private JSObject copyToCache(Uri uri) throws IOException {
        ContentResolver resolver = getContext().getContentResolver();
        String mimeType = normalizeMimeType(resolver.getType(uri));
        String displayName = queryDisplayName(resolver, uri);
        // Only the display name's extension is reused, so two picks of same-named images never
        // collide on disk.
        File target = new File(cacheDir(), uniqueFileName(displayName, mimeType));

        long size = 0L;
        try (InputStream input = resolver.openInputStream(uri);
             OutputStream output = new FileOutputStream(target)) {
            // openInputStream can return null; turning that into an IOException makes pickResult
            // count it as a copy failure.
            if (input == null) throw new IOException("openInputStream returned null");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                size += read;
            }
            output.flush();
        }

        JSObject file = new JSObject();
        file.put("path", target.getAbsolutePath());
        file.put("mimeType", mimeType);
        // Falls back to the generated file name when the provider gave no display name.
        file.put("name", displayName == null ? target.getName() : displayName);
        file.put("size", size);
        return file;
    }

    /**
     * Returns null when the provider lacks the column, the cursor is empty, or the query throws;
     * callers treat null as no display name.
     */
    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "[INTENT:pick] [STATE:display_name_unavailable] [NEXT:use_generated_name]");
        }
        return null;
    }

    private File cacheDir() throws IOException {
        File dir = new File(getContext().getCacheDir(), CACHE_DIR_NAME);
        // A failed mkdirs is only an error when the directory still does not exist.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Failed to create picker cache directory");
        }
        return dir;
    }

    private void purgeStaleCache() {
        File dir = new File(getContext().getCacheDir(), CACHE_DIR_NAME);
        File[] files = dir.listFiles();
        // listFiles returns null when the directory does not exist yet, e.g. before the first
        // copy.
        if (files == null) return;
        long threshold = System.currentTimeMillis() - CACHE_TTL_MS;
        int removed = 0;
        for (File file : files) {
            // A file is counted as removed only when delete succeeded.
            if (file.lastModified() < threshold && file.delete()) removed++;
        }
        if (removed > 0) {
            Log.i(TAG, "[INTENT:purge_picker_cache] [STATE:done] [NEXT:launch_gallery] removed=" + removed);
        }
    }

    private String uniqueFileName(String displayName, String mimeType) {
        String extension = extensionFor(displayName, mimeType);
        // Produces e.g. pick_<millis>_<first 8 characters of a random UUID>.png; the UUID part
        // separates copies made in the same millisecond.
        return "pick_" + System.currentTimeMillis() + "_"
            + UUID.randomUUID().toString().substring(0, 8) + "." + extension;
    }

    /**
     * Prefers the display name's extension when it is 1 to 5 lowercase letters or digits: IMG.HEIC
     * gives heic, while .hidden (dot at index 0) and photo. (trailing dot) fall back to the MIME
     * type mapping, then to jpg.
     */
    private String extensionFor(String displayName, String mimeType) {
        if (displayName != null) {
            int dot = displayName.lastIndexOf('.');
            if (dot > 0 && dot < displayName.length() - 1) {
                String extension = displayName.substring(dot + 1).toLowerCase(Locale.ROOT);
                if (extension.matches("[a-z0-9]{1,5}")) return extension;
            }
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return extension == null ? "jpg" : extension;
    }

    private String normalizeMimeType(String mimeType) {
        // Anything not starting with image/, including null, is reported as image/jpeg.
        return mimeType != null && mimeType.startsWith("image/") ? mimeType : "image/jpeg";
    }

    private int clampLimit(Integer value) {
        // Null or below 1 becomes 1; anything above MAX_LIMIT becomes 100.
        return value == null || value < 1 ? 1 : Math.min(value, MAX_LIMIT);
    }

    private JSObject emptyResult() {
        JSObject result = new JSObject();
        result.put("files", new JSArray());
        return result;
    }
}
