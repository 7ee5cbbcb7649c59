/*
 * Tests the share screen under Robolectric. Each test renders a short real mp4 with ffmpeg into
 * the shared Movies folder, opens PreviewShareActivity with that path, clicks one button and
 * inspects the intent the activity started. Before each test the setup empties FileProvider's
 * static cache and maps public storage onto external storage, so the provider can hand out a uri
 * for the export. open moves the main clock forward first, so the tap debounce does not drop the
 * first click. assertSharesTheVideo then proves the shared uri reads back the same bytes as the
 * file.
 */
package com.peltenix.challa.neon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.peltenix.challa.challa_neon_iap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

/** The share screen for an exported video. */
@RunWith(RobolectricTestRunner.class)
public class PreviewShareActivityTest {

    /**
     * The authority every shared stream uri must carry; it is compared exactly.
     */
    private static final String AUTHORITY = "com.peltenix.challa.challa_neon_iap.provider";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshFileProvider() throws Exception {
        // FileProvider keeps the folders of the first app it served; each test's app has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // As on a phone, the shared folders (Movies ...) are in external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** An export where the editor writes it (the phone's shared Movies folder), made by ffmpeg. */
    private File export() throws IOException, InterruptedException {
        // The file is neon_1.mp4 in the public Movies folder, which after setup lies under
        // external storage, so the provider can share it.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "neon_1.mp4");
        // Renders one second of ffmpeg's synthetic test pattern at 160x120 and 10 fps, so about 10
        // frames. -y overwrites any earlier file, and inheritIO sends ffmpeg's errors to the test
        // output.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-t", "1", "-pix_fmt", "yuv420p", file.getAbsolutePath(), "-y").inheritIO().start();
        // waitFor blocks until ffmpeg ends, so a nonzero exit fails here rather than later on a
        // missing or partial file.
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    /** Opens the share screen as the editor does; the phone has been on for a while (1 s tap debounce). */
    private PreviewShareActivity open(File video) {
        // Moves the simulated clock 2 s ahead before the activity exists, so the first tap is
        // already past the 1 s debounce counted from time zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = new Intent(app, PreviewShareActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("videoPath", video.getAbsolutePath());
        // setup() takes the activity through create, start, resume and visible, so the buttons are
        // laid out and clickable on return.
        return Robolectric.buildActivity(PreviewShareActivity.class, intent).setup().get();
    }

    /** The shared stream is a content uri of the app's FileProvider that reads back the video. */
    private void assertSharesTheVideo(Intent send, File video) throws IOException {
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(AUTHORITY, stream.getAuthority());
        // The read goes through the content resolver and so through the FileProvider; equal bytes
        // prove the uri maps back to the exported file, not merely that it is well formed.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void moreSharesTheVideoThroughTheChooser() throws Exception {
        File video = export();
        PreviewShareActivity activity = open(video);

        activity.findViewById(R.id.button_share_more).performClick();

        // getNextStartedActivity pops the oldest intent the activity started, and gives null when
        // nothing was started.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // No package on the inner send intent, so the chooser decides which app gets the video.
        assertNull(send.getPackage());
        assertSharesTheVideo(send, video);
    }

    @Test
    public void appButtonsShareToTheInstalledAppOrOpenItsStorePageOncePerSecond() throws Exception {
        // Only the first app's package is installed, so its button shares directly while the
        // second button falls back to the store page.
        Device.install(app, "com.instagram.android");
        File video = export();
        PreviewShareActivity activity = open(video);

        activity.findViewById(R.id.button_share_instagram).performClick();
        // The send intent comes wrapped in the started intent's EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals("video/*", send.getType());
        assertSharesTheVideo(send, video);

        // A second tap on any share button within a second does nothing.
        activity.findViewById(R.id.button_share_tiktok).performClick();
        // This tap comes at the same clock time as the first one, inside the one-second window, so
        // nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After exactly one more second the next tap is accepted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.button_share_tiktok).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.ss.android.ugc.trill"), store.getData());
        // The mask checks only the NEW_TASK bit, whatever other flags are set.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void homeStartsAFreshHomeTaskAndBackLeaves() throws Exception {
        PreviewShareActivity activity = open(export());

        activity.findViewById(R.id.button_home).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Both bits are compared under the mask, so any other flags on the intent do not matter.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, home.getFlags() & flags);
        // The extra is the string "false", not a boolean, so getStringExtra is what reads it.
        assertEquals("false", home.getStringExtra("splash"));

        activity.findViewById(R.id.button_back).performClick();
        // Back only finishes the activity; no intent is expected from it.
        assertTrue(activity.isFinishing());
    }
}
