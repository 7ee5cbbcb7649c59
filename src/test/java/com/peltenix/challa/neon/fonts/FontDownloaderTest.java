package com.peltenix.challa.neon.fonts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.peltenix.challa.neon.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A template font kept in Firebase Storage ("firebase:<path>") is fetched for the editor. */
@RunWith(RobolectricTestRunner.class)
public class FontDownloaderTest {

    /** The editor's part: the screen that asks for the font hears how the download ended. */
    public static class FontHost extends Activity implements FontDownloader.DownloadCallback {
        final List<String> completed = new ArrayList<>();
        final List<String> failed = new ArrayList<>();

        @Override
        public void onDownloadCompleted(String path) {
            completed.add(path);
        }

        @Override
        public void onDownloadFailed(String path) {
            failed.add(path);
        }
    }

    private static final String FONT = "firebase:fonts/neon_sign.ttf";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File bucket;
    private FontHost host;

    @Before
    public void setUp() throws IOException {
        bucket = folder.newFolder("bucket");
        System.setProperty("challa.storage.dir", bucket.getAbsolutePath());
        host = Robolectric.buildActivity(FontHost.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("challa.storage.dir");
    }

    private File saved() {
        return new File(host.getExternalFilesDir(null), "font/neon_sign.ttf");
    }

    @Test
    public void storageFontIsSavedUnderFontDirAndReported() throws IOException {
        byte[] font = new byte[3000];
        for (int i = 0; i < font.length; i++) {
            font[i] = (byte) i;
        }
        new File(bucket, "fonts").mkdirs();
        Files.write(new File(bucket, "fonts/neon_sign.ttf").toPath(), font);

        new FontDownloader().downloadFont(host, FONT, font.length);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Waits.until("the download to end", 10_000, () -> !host.completed.isEmpty() || !host.failed.isEmpty());

        assertEquals(Collections.singletonList(FONT), host.completed);
        assertArrayEquals(font, Files.readAllBytes(saved().toPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void missingStorageFontIsReportedFailedAndLeavesNoFile() {
        new FontDownloader().downloadFont(host, FONT, 3000);
        Waits.until("the download to end", 10_000, () -> !host.completed.isEmpty() || !host.failed.isEmpty());

        assertEquals(Collections.singletonList(FONT), host.failed);
        assertFalse(saved().exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
