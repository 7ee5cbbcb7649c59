/*
 * Makes and measures test clips by running the ffmpeg binary at /usr/bin, and checks how a screen
 * hands a finished clip on to the editor. ffmpeg starts a process and returns everything it
 * printed. seconds reads the Duration line from that text. editorOpenedWith waits for the screen's
 * next started activity and checks its extras against the work directory's temp.mp4.
 */
package com.peltenix.challa.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test clips: made and measured with this machine's ffmpeg. */
final class Clips {

    private Clips() {
    }

    /** Runs /usr/bin/ffmpeg with the arguments and returns what it printed. */
    static String ffmpeg(String... args) throws IOException, InterruptedException {
        // The command is two slots longer than the arguments because the binary path and
        // -hide_banner go first and the caller's arguments follow.
        String[] command = new String[args.length + 2];
        command[0] = "/usr/bin/ffmpeg";
        command[1] = "-hide_banner";
        System.arraycopy(args, 0, command, 2, args.length);
        // stderr is merged into stdout because ffmpeg writes its stream information to stderr, and
        // seconds has to read the Duration line from there.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The whole output is read before waiting so a full pipe cannot block the process. The
        // exit status is never checked, which lets seconds pass only an input file and still get
        // the printed information.
        process.waitFor();
        return output;
    }

    /** The length of a media file in seconds, as ffmpeg reports it. */
    static double seconds(String file) throws IOException, InterruptedException {
        Matcher m = Pattern.compile("Duration: (\\d+):(\\d+):([\\d.]+)").matcher(ffmpeg("-i", file));
        assertTrue("no duration for " + file, m.find());
        // Hours and minutes count as 3600 and 60 seconds. For example, "Duration: 00:00:15.03"
        // gives 0 + 0 + 15.03 = 15.03.
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }

    /**
     * Waits for the screen to open the editor, checks that the editor gets temp.mp4 of the work
     * directory with this content type, and returns the intent.
     */
    static Intent editorOpenedWith(Activity activity, String contentType) {
        // The loop peeks rather than takes, so the intent stays queued for the next line. The 60 s
        // limit leaves room for the clip to be encoded off the main thread.
        Waits.until("the editor to start", 60_000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        String clip = activity.getFilesDir().getAbsolutePath() + "/temp.mp4";
        assertEquals(NeonTextVideoActivity.class.getName(), editor.getComponent().getClassName());
        // videoPath and videoUri must both be the plain absolute path of temp.mp4, not a file:
        // URI.
        assertEquals(clip, editor.getStringExtra("videoPath"));
        assertEquals(clip, editor.getStringExtra("videoUri"));
        assertEquals(contentType, editor.getStringExtra("contentType"));
        return editor;
    }
}
