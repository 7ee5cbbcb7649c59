/*
 * Tests the cut screen, which trims an imported clip to at most 15 s before opening the editor.
 * open starts CutVideoActivity with the clip's URI, path and a duration in milliseconds, the way
 * an imported video arrives. The first test makes a real 17 s H.264 clip with ffmpeg's lavfi test
 * source and measures the result with Clips.seconds. The second gives a duration of 0 and expects
 * the screen to quit without producing anything.
 */
package com.peltenix.challa.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/** Cutting an imported clip to at most 15 s for the editor. */
@RunWith(RobolectricTestRunner.class)
public class CutVideoActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens the cut screen as MainActivity does for an imported video of the given length. */
    private static CutVideoActivity open(File clip, long durationMs) {
        // The duration comes in as an extra rather than being read from the file, so a test can
        // set it freely; 0 stands for an unknown length.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutVideoActivity.class)
                .setData(Uri.fromFile(clip))
                .putExtra("videoPath", clip.getAbsolutePath())
                .putExtra("duration", durationMs);
        return Robolectric.buildActivity(CutVideoActivity.class, intent).setup().get();
    }

    @Test
    public void longClipIsCutToFifteenSecondsAndOpensTheEditor() throws Exception {
        File clip = new File(folder.getRoot(), "clip.mp4");
        // testsrc draws a 17 s pattern at 64×48 and 5 fps, small enough to encode quickly. yuv420p
        // keeps the H.264 output widely readable, and -y overwrites any existing file.
        Clips.ffmpeg("-f", "lavfi", "-i", "testsrc=duration=17:size=64x48:rate=5",
                "-pix_fmt", "yuv420p", "-c:v", "libx264", clip.getAbsolutePath(), "-y");

        CutVideoActivity activity = open(clip, 17000L);
        Intent editor = Clips.editorOpenedWith(activity, "video");
        // A cut video reaches the editor with an empty template extra and content type "video".
        assertEquals("", editor.getStringExtra("template"));
        assertTrue(activity.isFinishing());
        // 17 s in must come out as 15 s, within half a second for where the cut lands.
        assertEquals(15.0, Clips.seconds(editor.getStringExtra("videoPath")), 0.5);
    }

    @Test
    public void missingDurationFinishesWithoutCutting() throws IOException {
        // The file is empty and the duration is 0, so nothing can be cut.
        CutVideoActivity activity = open(folder.newFile("clip.mp4"), 0L);

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No temp.mp4 in the files directory shows that no output was started before the screen
        // quit.
        assertFalse(new File(activity.getFilesDir(), "temp.mp4").exists());
    }
}
