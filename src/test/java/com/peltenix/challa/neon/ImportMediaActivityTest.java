/*
 * Tests the import screen's two tabs and the result of an album pick. MediaStoreProvider stands in
 * for the device's MediaStore with fixed rows. ShadowMediaMetadataRetriever supplies video
 * durations, and a system property points Remote Config at a JSON file. openTab builds
 * ImportMediaActivity, selects a tab and lets loading finish; cell then reaches the grid cells.
 * The @After method resets the global state these tests change.
 */
package com.peltenix.challa.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.peltenix.challa.challa_neon_iap.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The import screen: its stock and album tabs, and the result an album pick returns (stock picks: album/StockDownloadTest). */
@RunWith(RobolectricTestRunner.class)
public class ImportMediaActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearDevice() {
        // The property and the shadow's metadata are global to the JVM, so they are cleared to
        // keep one test's device from leaking into the next.
        System.clearProperty("challa.remoteconfig");
        ShadowMediaMetadataRetriever.reset();
    }

    /** The device's MediaStore: the given files (path, size; the media type follows the name). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * One row per file, in the column order query declares: id, path, size, date added, media
         * type, MIME type, title.
         */
        private final List<Object[]> rows = new ArrayList<>();

        /**
         * Arguments come in path and size pairs; an odd count fails on the missing size. Building
         * the provider also registers it under MediaStore.AUTHORITY, so no further wiring is
         * needed.
         */
        MediaStoreProvider(String... pathsAndSizes) {
            for (int i = 0; i < pathsAndSizes.length; i += 2) {
                String path = pathsAndSizes[i];
                boolean video = path.endsWith(".mp4");
                // The id is the pair's index (0, 2, 4 and so on), and the date added is 1000 minus
                // that index, so earlier pairs count as newer. Only a .mp4 suffix makes a row a
                // video; everything else, .txt included, is listed as a JPEG image.
                rows.add(new Object[] {i, path, Long.parseLong(pathsAndSizes[i + 1]), 1000 - i,
                        video ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                        video ? "video/mp4" : "image/jpeg", new File(path).getName()});
            }
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and sort order are ignored and every row is returned. Any file
         * that drops out of the grid is therefore left out by the screen itself.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.TITLE});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * 20000 zero bytes make the file exist with the size the tests pass to the provider, though
     * its content is not a real image or video.
     */
    private String file(String name) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), new byte[20000]);
        return file.getAbsolutePath();
    }

    /**
     * One second of main-looper time lets the tab's background loading post its results.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Building the activity alone leaves the first tab showing; selecting a tab switches the pager
     * to it.
     */
    private static Activity openTab(int position) {
        Activity activity = Robolectric.buildActivity(ImportMediaActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tablayout);
        tabs.getTabAt(position).select();
        settle();
        return activity;
    }

    private static View cell(Activity activity, int recyclerId, int position) {
        RecyclerView grid = activity.findViewById(recyclerId);
        // This finds a cell only if the grid has laid it out, so it returns null for off-screen or
        // not-yet-bound positions.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void anAlbumPickReturnsItsPathAsAnAlbumItem() throws Exception {
        String photo = file("photo.jpg");
        String clip = file("clip.mp4");
        // Five rows: a real photo, a path that was never created, a 10000-byte PNG, a text file
        // and a real clip. Only the photo and the clip may stay.
        new MediaStoreProvider(photo, "20000", folder.getRoot() + "/deleted.jpg", "20000",
                file("tiny.png"), "10000", file("notes.txt"), "20000", clip, "20000");

        // Tab 1 is "My Albums".
        Activity activity = openTab(1);

        TabLayout tabs = activity.findViewById(R.id.tablayout);
        assertEquals("Stocks", tabs.getTabAt(0).getText().toString());
        assertEquals("My Albums", tabs.getTabAt(1).getText().toString());
        RecyclerView grid = activity.findViewById(R.id.album_recycler_view);
        // The missing file, the 10000-byte file and the text file are left out, which leaves 2
        // rows: the photo at 0 and the clip at 1, in the order given.
        assertEquals("missing, small and other files are left out", 2, grid.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, cell(activity, R.id.album_recycler_view, 0).findViewById(R.id.play_icon_image_view).getVisibility());
        assertEquals(View.VISIBLE, cell(activity, R.id.album_recycler_view, 1).findViewById(R.id.play_icon_image_view).getVisibility());

        // The tap goes on the cell's album_iv image, not the whole cell.
        cell(activity, R.id.album_recycler_view, 0).findViewById(R.id.album_iv).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries the path parsed as a Uri, the same path as a string, and stock = 0 to
        // mark an album item; -1 only shows that the extra is missing.
        assertEquals(Uri.parse(photo), result.getData());
        assertEquals(photo, result.getStringExtra("path"));
        assertEquals(0, result.getIntExtra("stock", -1));
    }

    @Test
    public void anAlbumVideoNeedsAReadableDuration() throws Exception {
        String broken = file("broken.mp4");
        String clip = file("clip.mp4");
        // Only the clip gets a duration of 4000 ms; broken.mp4 has no metadata, so its duration
        // cannot be read.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // Both files have the same size, so only their readable durations tell them apart.
        new MediaStoreProvider(broken, "20000", clip, "20000");
        Activity activity = openTab(1);

        // Picking the video without a duration shows the "can't accept" toast, and the screen
        // stays open.
        cell(activity, R.id.album_recycler_view, 0).findViewById(R.id.album_iv).performClick();

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_file_cant_accept), ShadowToast.getTextOfLatestToast());

        // Picking the clip with a 4000 ms duration finishes the screen with its path as the
        // result.
        cell(activity, R.id.album_recycler_view, 1).findViewById(R.id.album_iv).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(clip, shadowOf(activity).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void stockTabListsStockKeyFreeItemsFirstWithTheirMarks() throws Exception {
        // The device's part: Remote Config serves StockKey.
        File values = folder.newFile("remote.json");
        // StockKey is a JSON string inside the JSON file: b.mp4 with rank 3 and a.jpg with rank
        // -1. a.jpg is listed second here but must appear first in the grid.
        String stockKey = "{\"stocks\":[{\"file_name\":\"b.mp4\",\"rank\":3},{\"file_name\":\"a.jpg\",\"rank\":-1}]}";
        Files.write(values.toPath(), new JSONObject().put("StockKey", stockKey).toString().getBytes(StandardCharsets.UTF_8));
        // The property points at the file, so Remote Config reads these values instead of
        // fetching.
        System.setProperty("challa.remoteconfig", values.getAbsolutePath());

        Activity activity = openTab(0);

        // Position 0 must be a.jpg: it shows the free tag and no play icon, being an image.
        // Position 1 must be b.mp4, with no free tag and a play icon.
        View free = cell(activity, R.id.stock_recycler_view, 0);
        View paid = cell(activity, R.id.stock_recycler_view, 1);
        // Unlike the album grid, which hides its play icon with INVISIBLE, stock cells hide theirs
        // with GONE.
        assertEquals(View.VISIBLE, free.findViewById(R.id.free_tag_image_view).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.play_icon_image_view).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.free_tag_image_view).getVisibility());
        assertEquals(View.VISIBLE, paid.findViewById(R.id.play_icon_image_view).getVisibility());
    }
}
