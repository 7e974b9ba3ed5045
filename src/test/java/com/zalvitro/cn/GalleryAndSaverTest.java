package com.zalvitro.cn;

import static com.zalvitro.cn.WebLayer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GalleryAndSaverTest {
    /**
     * The bytes every picked image holds; the size checks compare against this array's length.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0};

    /** A gallery app's provider: names, types and bytes of the images it hands out. */
    public static class GalleryProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment() + ".png"});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each open writes a fresh temporary file, so every picked URI yields its own
                // readable copy.
                File file = File.createTempFile("picked", ".png");
                try (FileOutputStream out = new FileOutputStream(file)) { out.write(PNG); }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        /**
         * Writes are unused by the tests and do nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickCopiesEachPickedImageIntoTheCacheAndCancelAnswersNoFiles() throws Exception {
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        WebLayer web = WebLayer.start();
        // Only the presence of the key is checked, since its value depends on the runtime.
        assertTrue(web.data("LegacyGalleryPicker", "isSystemPickerAvailable", new JSONObject()).has("available"));

        String pick = web.send("LegacyGalleryPicker", "pick", json("limit", 2));
        // The pick is answered once the gallery returns; wait for its launch first.
        Intent launched = awaitLaunch(web);
        // A limit above 1 must ask the gallery for multiple selection.
        assertEquals(Intent.ACTION_PICK, launched.getAction());
        assertTrue(launched.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Three images are returned against a limit of 2, so the answer must keep only the first
        // two.
        ClipData picked = ClipData.newRawUri("picked", Uri.parse("content://gallery/one"));
        picked.addItem(new ClipData.Item(Uri.parse("content://gallery/two")));
        picked.addItem(new ClipData.Item(Uri.parse("content://gallery/three")));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(web.activity()).receiveResult(launched, Activity.RESULT_OK, result);

        // Delivering the result is what lets the pending pick answer; before this only the launch
        // existed.
        JSONArray files = WebLayer.data(web.answer(pick)).optJSONArray("files");
        assertEquals(2, files.length());
        JSONObject first = files.getJSONObject(0);
        assertEquals("one.png", first.getString("name"));
        assertEquals("image/png", first.getString("mimeType"));
        assertEquals(PNG.length, first.getInt("size"));
        File copy = new File(first.getString("path"));
        // Copies go to the activity's cache directory and keep the .png extension.
        assertTrue(copy.getPath().startsWith(web.activity().getCacheDir().getPath()));
        assertTrue(copy.getName().endsWith(".png"));
        assertEquals(PNG.length, Files.readAllBytes(copy.toPath()).length);

        // Limit 0 must launch a single-choice pick, with no multiple-selection extra.
        String cancelled = web.send("LegacyGalleryPicker", "pick", json("limit", 0));
        Intent second = awaitLaunch(web);
        assertFalse(second.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // A cancelled result with no data must still answer, with an empty files array rather than
        // a rejection.
        shadowOf(web.activity()).receiveResult(second, Activity.RESULT_CANCELED, null);
        assertEquals(0, WebLayer.data(web.answer(cancelled)).optJSONArray("files").length());
    }

    @Test
    public void saveWritesUnderPicturesWithACleanNameAndRefusesBadData() throws Exception {
        WebLayer web = WebLayer.start();
        // The uppercase type and padded name test normalisation.
        JSONObject saved = web.data("NativeImageSaver", "save", json(
            "data", android.util.Base64.encodeToString(PNG, android.util.Base64.NO_WRAP),
            "mimeType", "IMAGE/PNG", "filename", " my photo?.png "));
        assertTrue(saved.getString("uri").startsWith("content://media/"));
        ShadowContentResolver resolver = shadowOf(web.activity().getContentResolver());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        // " my photo?.png " is trimmed to "my photo?.png", then the space and the question mark
        // become underscores.
        assertEquals("my_photo_.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Saved images go under Pictures/ZalviTro.
        assertEquals("Pictures/ZalviTro", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        // An empty data string and a non-Base64 string get distinct rejection messages.
        assertEquals("缺少图片数据", web.error("NativeImageSaver", "save", json("data", "")));
        assertEquals("图片数据格式错误", web.error("NativeImageSaver", "save", json("data", "@@not base64@@")));
    }

    /**
     * Waits for the next activity started for result and consumes it, so a second call sees the
     * following launch.
     */
    private static Intent awaitLaunch(WebLayer web) {
        // One-element array because the lambda can only assign into an effectively final holder.
        Intent[] launched = new Intent[1];
        web.await(() -> (launched[0] = shadowOf(web.activity()).peekNextStartedActivityForResult() == null
            ? null : shadowOf(web.activity()).getNextStartedActivityForResult().intent) != null);
        return launched[0];
    }
}
