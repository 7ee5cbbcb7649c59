/*
 * Checks that a template row in the picker list gets a thumbnail drawn from the template's local
 * file. That file is either copied from the app's assets or fetched from the storage directory.
 * Each test clears TemplateStore's kept Remote Config and points the storage property at a
 * temporary bucket. The bucket holds a renamed copy of a shipped template. showRow then serves a
 * one-row catalogue through Remote Config and lays it out in a RecyclerView with TemplateAdapter.
 * The tests poll until the row shows drawn pixels, then check the local file behind it.
 */
package com.peltenix.challa.neon.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.Waits;
import com.peltenix.challa.neon.filter.TemplateStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Template rows: the thumbnail from the local file, filled from the assets or from Storage first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateAdapterTest {

    /**
     * A new folder for every test; newFile("remote.json") throws if that name already exists, so
     * showRow can run only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Storage holds a template that doesn't ship: a copy of the shipped neon_love under another name. */
    private byte[] glow;

    @Before
    public void launchState() throws Exception {
        // TemplateStore keeps the Remote Config instance of its first load; each test is a new launch.
        Field field = TemplateStore.class.getDeclaredField("remoteConfig");
        field.setAccessible(true);
        // The static field is nulled so that loadTemplates in showRow starts without an instance,
        // as on a new launch, and no catalogue from a former test carries over.
        field.set(null, null);
        File bucket = folder.newFolder("bucket");
        // This property points the storage code at the temporary bucket; clearDevice removes it
        // because system properties are JVM-wide and would reach later test classes.
        System.setProperty("challa.storage.dir", bucket.getAbsolutePath());
        try (InputStream in = app.getAssets().open("template/en/neon_love.xml")) {
            // The shipped neon_love bytes are kept so the download test can compare the local file
            // byte for byte against what the bucket served.
            glow = in.readAllBytes();
        }
        // The object path follows the assets layout template/<language>/<name>.xml, so the id
        // "pack/neon_glow", by its last segment, resolves to this object.
        File object = new File(bucket, "template/en/neon_glow.xml");
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), glow);
    }

    @After
    public void clearDevice() {
        // Both properties are cleared so the next test, or another class in the same JVM, starts
        // with neither the bucket nor the served config.
        System.clearProperty("challa.storage.dir");
        System.clearProperty("challa.remoteconfig");
    }

    /** Remote Config serves a catalogue of this one template; a list in a plain activity shows it. */
    private RecyclerView showRow(String id) throws Exception {
        File values = folder.newFile("remote.json");
        // One language "en", one entry of type 0 and one item with ver 1 and rev 1, so the row's
        // position is always 0.
        String catalogue = "{\"en\":[{\"name\":\"Free\",\"type\":0,\"list\":[{\"id\":\"" + id + "\",\"ver\":1,\"rev\":1}]}]}";
        // The catalogue is stored as a string under the key "Template", so the file holds JSON
        // nested inside a JSON string value.
        Files.write(values.toPath(), new JSONObject().put("Template", catalogue).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("challa.remoteconfig", values.getAbsolutePath());
        // A fetch with a zero cache age followed by activateFetched makes the values active before
        // loadTemplates reads them.
        FirebaseRemoteConfig.getInstance().fetch(0L);
        FirebaseRemoteConfig.getInstance().activateFetched();
        TemplateStore.loadTemplates(app);

        // setup() runs the activity through create, start and resume, so the list can attach and
        // be laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(new TemplateAdapter(activity));
        activity.setContentView(list);
        // Idling the main looper runs the pending layout pass; without it the view holder at
        // position 0 would not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** The row's image view (a refreshed row can get a new view). */
    private static ImageView thumb(RecyclerView list) {
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.template_thumb_image);
    }

    /** The row's image is a bitmap with drawn (non-transparent) pixels. */
    private static boolean showsThumbnail(RecyclerView list) {
        ImageView image = thumb(list);
        // A placeholder that is not a BitmapDrawable counts as no thumbnail, so the poll keeps
        // waiting.
        if (!(image.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The stride is the bitmap width, so the array is filled row after row with no gaps, width
        // × height ints in all.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            // The unsigned shift leaves just the alpha byte of the ARGB int. For example,
            // 0x00FFFFFF gives 0 and counts as transparent, while 0x80FFFFFF gives 0x80 and counts
            // as drawn.
            if (pixel >>> 24 != 0) {
                return true;
            }
        }
        return false;
    }

    private File localFile(String name) {
        // Mirrors the assets layout under the app's files directory, with "en" as the language the
        // catalogue serves.
        return new File(app.getFilesDir(), "template/en/" + name + ".xml");
    }

    @Test
    public void aShippedTemplateIsCopiedFromTheAssetsAndItsRowRefreshesWithTheThumbnail() throws Exception {
        // The local file is named by the id's last segment; the refresh finds the row by the whole id.
        RecyclerView list = showRow("pack/neon_hello");

        // The thumbnail appears only after the asynchronous copy and refresh, so the test polls
        // instead of asserting right after layout.
        Waits.until("the thumbnail", 20_000, () -> showsThumbnail(list));
        // The bucket holds only neon_glow, so this local file can have come only from the assets.
        assertTrue(localFile("neon_hello").isFile());
    }

    @Test
    public void aTemplateThatDoesNotShipIsDownloadedFromStorageAndShown() throws Exception {
        RecyclerView list = showRow("pack/neon_glow");

        Waits.until("the thumbnail", 20_000, () -> showsThumbnail(list));
        // Byte equality with the neon_love copy shows that the local file is the object downloaded
        // from the bucket.
        assertArrayEquals(glow, Files.readAllBytes(localFile("neon_glow").toPath()));
    }
}
