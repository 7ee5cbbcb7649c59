/*
 * Drives ImportMediaActivity's stock tab under Robolectric. Remote Config's "StockKey" value lists
 * the clips, and a temporary folder serves as the storage bucket. Tapping a row's image downloads
 * the clip's original into the external cache under stock/original. The activity then finishes
 * with a result intent carrying the path and stock and free flags. The tests cover three cases: a
 * pick whose row is rebound mid-download, a missing object that ends in a network toast, and
 * offline picking, where only an already cached original can be chosen.
 */
package com.peltenix.challa.neon.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.ImportMediaActivity;
import com.peltenix.challa.neon.Waits;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Picking a stock clip on the import screen's stock tab: its original comes from Storage. */
@RunWith(RobolectricTestRunner.class)
public class StockDownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File bucket;
    /**
     * The same bytes are written to the bucket and to the cache, so the returned file can be
     * compared byte for byte.
     */
    private final byte[] original = "stock clip bytes".getBytes(StandardCharsets.US_ASCII);

    /** Serves these items as the Remote Config "StockKey" list. */
    private void stockList(String items) throws Exception {
        // newFile throws on a second call with this name, so stockList runs at most once per test.
        // It only sets the property; the activity opened afterwards is what reads the list.
        File values = folder.newFile("remote.json");
        // The value is a JSON object with a "stocks" array, stored as a string inside the file's
        // JSON.
        String stockKey = "{\"stocks\":[" + items + "]}";
        Files.write(values.toPath(), new JSONObject().put("StockKey", stockKey).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("challa.remoteconfig", values.getAbsolutePath());
    }

    @Before
    public void setUp() throws IOException {
        bucket = folder.newFolder("bucket");
        // Set before the activity opens, so downloads read from this folder; tearDown clears it
        // because system properties are JVM-wide.
        System.setProperty("challa.storage.dir", bucket.getAbsolutePath());
    }

    @After
    public void tearDown() {
        System.clearProperty("challa.storage.dir");
        System.clearProperty("challa.remoteconfig");
    }

    private static ImportMediaActivity open() {
        return Robolectric.buildActivity(ImportMediaActivity.class).setup().get();
    }

    private static void tap(ImportMediaActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.stock_recycler_view);
        // Rows bind only after the stock list loads, so the test polls for the holder before
        // clicking its stockImage.
        Waits.until("stock item " + position, 10_000, () -> list.findViewHolderForAdapterPosition(position) != null);
        ((StockAdapter.StockViewHolder) list.findViewHolderForAdapterPosition(position)).stockImage.performClick();
    }

    private static File cached(Activity activity, String name) {
        return new File(activity.getExternalCacheDir(), "stock/original/" + name);
    }

    @Test
    public void pickedStockClipIsDownloadedToTheCacheAndReturnedAsAFreeStockPick() throws Exception {
        // In this file the rank -1 item comes back with "free" 1, and the rank 2 item in the
        // offline test with "free" 0.
        stockList("{\"file_name\":\"clip.mp4\",\"rank\":-1},{\"file_name\":\"paid.mp4\",\"rank\":2}");
        new File(bucket, "stock/original").mkdirs();
        // Only clip.mp4 exists in the bucket; paid.mp4 is listed but is never downloaded here.
        Files.write(new File(bucket, "stock/original/clip.mp4").toPath(), original);

        ImportMediaActivity activity = open();
        tap(activity, 0);
        // The user scrolls while the download runs, so the tapped row is bound to the other item.
        RecyclerView list = activity.findViewById(R.id.stock_recycler_view);
        ((StockAdapter) list.getAdapter()).onBindViewHolder((StockAdapter.StockViewHolder) list.findViewHolderForAdapterPosition(0), 1);
        // isFinishing turns true only once the result has been set, so it marks the end of the
        // download.
        Waits.until("the pick to return", 10_000, activity::isFinishing);

        String path = cached(activity, "clip.mp4").getAbsolutePath();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The data Uri is parsed from the bare absolute path, not built with a file scheme.
        assertEquals(Uri.parse(path), result.getData());
        assertEquals(path, result.getStringExtra("path"));
        assertEquals(1, result.getIntExtra("stock", 0));
        assertEquals(1, result.getIntExtra("free", 0));
        assertArrayEquals(original, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aFailedDownloadSaysSoAndReturnsNothing() throws Exception {
        // gone.mp4 is never written to the bucket, so its download fails.
        stockList("{\"file_name\":\"gone.mp4\",\"rank\":-1}");
        ImportMediaActivity activity = open();
        tap(activity, 0);
        Waits.until("the download to fail", 10_000, () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.msg_check_network_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A failed download must leave no partial file in the cache.
        assertFalse(cached(activity, "gone.mp4").exists());
    }

    @Test
    public void offlineOnlyACachedOriginalCanBePicked() throws Exception {
        stockList("{\"file_name\":\"new.mp4\",\"rank\":1},{\"file_name\":\"seen.mp4\",\"rank\":2}");
        ImportMediaActivity activity = open();
        // seen.mp4 is cached before going offline and new.mp4 is not, so the two taps reach the
        // two branches.
        File seen = cached(activity, "seen.mp4");
        seen.getParentFile().mkdirs();
        Files.write(seen.toPath(), original);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the device appear offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        tap(activity, 0);
        // No wait comes before this check, so the offline refusal of an uncached clip must post
        // its toast before the tap returns.
        assertEquals(activity.getString(R.string.msg_check_network_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        tap(activity, 1);
        // The cached original is returned without a download, with "free" 0 for the rank 2 item.
        assertEquals(seen.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("free", -1));
    }
}
