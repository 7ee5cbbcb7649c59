/*
 * Tests VideoCutActivity under Robolectric, using clips made by ffmpeg and metadata given to
 * Robolectric's MediaMetadataRetriever shadow. Each test opens the screen by intent, finds the
 * trimmer's labels and buttons by their text through a depth-first search of the view tree, and
 * clicks OK. The failure tests use an empty file or a forced SDK level of 22, then wait with
 * Waits.until for the screen to finish; they expect the dialog closed and no editor started. The
 * last test runs thumbnail extraction on an unreadable clip and checks that no exception reaches
 * the default uncaught handler.
 */
package com.peltenix.challa.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.videotrim.TaskRunner;
import com.peltenix.challa.neon.videotrim.VideoTrimUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The old trim screen: the clip opens through data binding, OK cuts it and opens the editor. */
@RunWith(RobolectricTestRunner.class)
public class VideoCutActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens the screen by intent with the path extra, as VideoCutActivity.start does. */
    private static VideoCutActivity open(File clip) {
        // The path travels as the "video-file-path" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCutActivity.class)
                .putExtra("video-file-path", clip.getAbsolutePath());
        return Robolectric.buildActivity(VideoCutActivity.class, intent).setup().get();
    }

    /** Clicks the trimmer's button that shows the given text. */
    private static void click(View view, String text) {
        View button = find(view, text);
        assertNotNull("no button " + text, button);
        button.performClick();
    }

    private static View find(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so the label need not be a
        // String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The search is depth-first with children in index order, and the first match wins, so a
        // later duplicate label is never returned.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void okCutsTheClipAndOpensTheEditor() throws Exception {
        File clip = new File(folder.getRoot(), "clip.mp4");
        Clips.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "3",
                "-pix_fmt", "yuv420p", clip.getAbsolutePath(), "-y");
        // The shadow keys its metadata by data source, built here from the same path parsed as a
        // uri. The values below apply only to a retriever opened on that same uri.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(clip.getAbsolutePath()));
        // The duration is in milliseconds: 3000 is 3 s, matching the clip's -t 3.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");

        VideoCutActivity activity = open(clip);
        View trimmer = activity.findViewById(R.id.trimmer_view);
        // The label 0:00 - 0:03 shows that the trimmer read the 3000 ms duration.
        assertNotNull(find(trimmer, "0:00 - 0:03"));
        click(trimmer, activity.getString(android.R.string.ok));
        Intent editor = Clips.editorOpenedWith(activity, "video");
        assertTrue((editor.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The cut clip's length, measured from the output file, must be within half a second of 3
        // s.
        assertEquals(3.0, Clips.seconds(editor.getStringExtra("videoPath")), 0.5);
    }

    @Test
    public void failedCutClosesTheScreenWithoutTheEditor() throws Exception {
        // The file is empty, so the cut cannot succeed.
        VideoCutActivity activity = open(folder.newFile("broken.mp4"));
        click(activity.findViewById(R.id.trimmer_view), activity.getString(android.R.string.ok));
        // The latest dialog right after the click, checked after the wait to have closed.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Allows up to 60 s of real time for the cut to fail and the screen to finish.
        Waits.until("the screen to close", 60_000, activity::isFinishing);

        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void okBelowAndroid6ClosesTheScreenWithoutTheEditor() throws Exception {
        VideoCutActivity activity = open(folder.newFile("clip.mp4"));
        int sdk = Build.VERSION.SDK_INT;
        // Forces API level 22, below Android 6 (API 23), only around the click; finally restores
        // the real value so later tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            click(activity.findViewById(R.id.trimmer_view), activity.getString(android.R.string.ok));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The screen may finish after the level is restored, so what decides the outcome is how
        // the click was handled at level 22.
        Waits.until("the screen to close", 10_000, activity::isFinishing);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** On a device the default handler ends the app, so an unreadable clip must not reach it. */
    @Test
    public void unreadableClipsThumbnailsDoNotEndTheApp() throws Exception {
        Uri clip = Uri.parse(folder.newFile("broken.mp4").getAbsolutePath());
        // Makes the shadow throw on setDataSource for this uri.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), clip),
                new IllegalArgumentException("setDataSource failed"));
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread, including extraction workers, instead of letting
        // them end the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        CountDownLatch done = new CountDownLatch(1);
        try {
            // Asks for 5 frames between 0 and 3000 ms; the frame callback is empty because only
            // the absence of a crash is checked.
            VideoTrimUtil.extractFrames(RuntimeEnvironment.getApplication(), clip, 5, 0, 3000, (frame, interval) -> {
            });
            // Extractions share a serial, so this runs once the one above has ended.
            TaskRunner.execute(new TaskRunner.Task("", 0L, "") {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            // Waits up to 10 s; false means the queued task never ran.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            // Restored in finally, so the collecting handler never outlives the test.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The collected throwables become the failure message.
        assertTrue(uncaught.toString(), uncaught.isEmpty());
    }
}
