/*
 * Drives NeonTextVideoActivity under Robolectric with native graphics on a real clip. Each test
 * makes a one-second 160x120 clip with the ffmpeg binary, registers that clip's width, height and
 * duration with the shadow MediaMetadataRetriever, opens the editor on it and works through the
 * editor's views. Exports are judged from outside the app: ffprobe gives the saved file's
 * duration, and ffmpeg-decoded frames are compared pixel by pixel with the clip's to show that an
 * overlay was drawn. The template catalogue comes from Remote Config through the
 * challa.remoteconfig property. TemplateStore is reset and reloaded before every test, and
 * serveCatalogue reloads it after activating new values. Overlay views are found by walking
 * template_layout, and text editors by walking neon_edit_layout.
 */
package com.peltenix.challa.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.filter.TemplateStore;
import com.peltenix.challa.neon.fonts.FontDownloader;
import com.peltenix.challa.neon.layout.EditableTemplate;
import com.peltenix.challa.neon.view.base.LimitedEditText;
import com.peltenix.challa.neon.view.base.NeonTextView2;
import com.peltenix.challa.neon.view.base.SymbolTextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The editor: the template over the clip, template, colour, intensity and symbol picks, the video, photo and GIF saves, and its font downloads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeonTextVideoActivityTest {

    /**
     * Holds the clip, remote.json and the hand-written template of one test, and is removed after
     * it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void launchState() throws Exception {
        // TemplateStore keeps the Remote Config instance of its first load; each test is a new launch.
        Field field = TemplateStore.class.getDeclaredField("remoteConfig");
        // The field is private and static, so it is opened by reflection and set on a null
        // receiver. After that, loadTemplates runs as it would on a first load.
        field.setAccessible(true);
        field.set(null, null);
        TemplateStore.loadTemplates(app);
    }

    @After
    public void clearDevice() {
        // serveCatalogue sets this JVM-wide property; clearing it keeps a served catalogue out of
        // the next test.
        System.clearProperty("challa.remoteconfig");
    }

    /** A 1 s 160x120 clip made by ffmpeg, with what the device's media framework reports for it. */
    private File clip() throws IOException, InterruptedException {
        File file = new File(folder.getRoot(), "temp.mp4");
        // The testsrc source at rate 10 for one second gives exactly 10 frames, numbered 0 to 9.
        // -y overwrites the file and inheritIO sends ffmpeg's error lines to the test output.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-t", "1", "-pix_fmt", "yuv420p", file.getAbsolutePath(), "-y").inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // The shadow retriever decodes nothing; it answers from metadata keyed by path. The editor
        // must therefore be opened with this same absolute path, as open does.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        return file;
    }

    /** The device's part: Remote Config serves this template catalogue, fetched and active. */
    private void serveCatalogue(String catalogue) throws Exception {
        // newFile fails if the name already exists, so this can run only once per test.
        File values = folder.newFile("remote.json");
        Files.write(values.toPath(), new JSONObject().put("Template", catalogue).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("challa.remoteconfig", values.getAbsolutePath());
        // A zero cache expiry makes the fetch take the values at once, and activating them before
        // loadTemplates makes the reload read the new catalogue.
        FirebaseRemoteConfig.getInstance().fetch(0L);
        FirebaseRemoteConfig.getInstance().activateFetched();
        TemplateStore.loadTemplates(app);
    }

    /** Opens the editor as CutVideoActivity does; the phone has been on for a while (1 s tap debounce). */
    private NeonTextVideoActivity open(File clip, String contentType) {
        // Two seconds on the clock put the first tap past the one-second debounce window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // An empty template extra makes the editor pick the catalogue's first free template
        // itself.
        Intent intent = new Intent(app, NeonTextVideoActivity.class)
                .putExtra("videoPath", clip.getAbsolutePath())
                .putExtra("videoUri", clip.getAbsolutePath())
                .putExtra("template", "")
                .putExtra("contentType", contentType);
        NeonTextVideoActivity activity = Robolectric.buildActivity(NeonTextVideoActivity.class, intent).setup().get();
        // setup runs create, start and resume. Idling then runs what the activity posted, so the
        // template is on screen when open returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> overlayTexts(NeonTextVideoActivity activity) {
        List<String> texts = new ArrayList<>();
        // Every TextView in the overlay counts, so one edited text may appear more than once;
        // neon_open shows two neon layers in the colour and intensity tests.
        for (View view : EditableTemplate.collectViews(activity.findViewById(R.id.template_layout))) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The colours of the overlay's neon layers. */
    private static List<Integer> neonColours(NeonTextVideoActivity activity) {
        List<Integer> colours = new ArrayList<>();
        for (View view : EditableTemplate.collectViews(activity.findViewById(R.id.template_layout))) {
            if (view instanceof NeonTextView2) {
                colours.add(((NeonTextView2) view).getCurrentTextColor());
            }
        }
        return colours;
    }

    private static List<LimitedEditText> editors(NeonTextVideoActivity activity) {
        List<LimitedEditText> editors = new ArrayList<>();
        for (View view : EditableTemplate.collectViews(activity.findViewById(R.id.neon_edit_layout))) {
            if (view instanceof LimitedEditText) {
                editors.add((LimitedEditText) view);
            }
        }
        return editors;
    }

    /** The neon intensity of the overlay's neon layers. */
    private static List<Float> neonIntensities(NeonTextVideoActivity activity) throws Exception {
        // neonIntensity is private and read as a float; getFloat would throw if the field's type
        // were not float.
        Field intensity = NeonTextView2.class.getDeclaredField("neonIntensity");
        intensity.setAccessible(true);
        List<Float> intensities = new ArrayList<>();
        for (View view : EditableTemplate.collectViews(activity.findViewById(R.id.template_layout))) {
            if (view instanceof NeonTextView2) {
                intensities.add(intensity.getFloat(view));
            }
        }
        return intensities;
    }

    /** The one file saved in a shared folder of the phone; the media scanner was given it. */
    private static String saved(String folder) {
        // Exactly one file must be in the folder, so each test may save only once to a given
        // shared folder.
        File[] files = Environment.getExternalStoragePublicDirectory(folder).listFiles();
        assertEquals(1, files.length);
        String path = files[0].getAbsolutePath();
        // The media scanner must have been handed the exact path, so the file shows up in the
        // phone's gallery.
        assertTrue(path, ShadowMediaScannerConnection.getSavedPaths().contains(path));
        return path;
    }

    /** Runs ffprobe on a file: its duration in seconds. */
    private static double duration(String path) throws IOException, InterruptedException {
        // nw=1:nk=1 drops the section wrappers and the key name, so ffprobe prints only the
        // seconds, such as 1.000000.
        Process probe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", path).start();
        // stdout is read to the end before waitFor, so a full pipe cannot stall the process.
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
        assertEquals(0, probe.waitFor());
        return Double.parseDouble(out);
    }

    /** Frame n of a video as ffmpeg decodes it: rgb24 bytes. */
    private static byte[] frame(String path, int n) throws IOException, InterruptedException {
        // select=eq(n\,N) keeps only frame N; the comma is escaped because a bare comma would
        // split the filter graph. rawvideo rgb24 to stdout gives 3 bytes per pixel, so 160x120 is
        // 57600 bytes.
        Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-i", path, "-vf", "select=eq(n\\," + n + ")",
                "-vframes", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = ffmpeg.getInputStream().readAllBytes();
        assertEquals(0, ffmpeg.waitFor());
        return rgb;
    }

    /** The share of pixels that frame n of the export changed against the clip (the overlay). */
    private static double overlaid(String export, File clip, int n) throws IOException, InterruptedException {
        byte[] out = frame(export, n);
        // The clip has 10 frames, so the clip frame is n % 10: a looped export's frame 45 is
        // compared with clip frame 5.
        byte[] in = frame(clip.getAbsolutePath(), n % 10);
        // Equal lengths mean the export kept the clip's 160x120 size.
        assertEquals(in.length, out.length);
        int changed = 0;
        // A pixel counts as changed only if some channel moved by more than 64 of 255, so small
        // colour shifts from re-encoding are not counted.
        for (int i = 0; i < in.length; i += 3) {
            int diff = 0;
            for (int c = 0; c < 3; c++) {
                diff = Math.max(diff, Math.abs((in[i + c] & 0xff) - (out[i + c] & 0xff)));
            }
            changed += diff > 64 ? 1 : 0;
        }
        // The changed pixels' share of all pixels: 19200 pixels per frame, so over 0.05 means more
        // than 960 pixels changed.
        return changed / (in.length / 3.0);
    }

    /** Taps save, then the given row of the save sheet, and lets the export run. */
    private void save(NeonTextVideoActivity activity, int row) {
        activity.findViewById(R.id.edit_navi_confirm_button).performClick();
        // Idling lets the sheet's fragment transaction commit before it is looked up by its
        // save_options tag.
        shadowOf(Looper.getMainLooper()).idle();
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("save_options");
        sheet.getView().findViewById(row).performClick();
        // renderFrame waits for the UI thread for each frame, and ffmpeg reports on it.
        Waits.until("the export to end", 120_000, () -> shadowOf(activity).peekNextStartedActivity() != null
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Saves through a row that keeps the user in the editor, telling of the save: the file in the shared Pictures. */
    private String saveToPictures(NeonTextVideoActivity activity, int row) {
        save(activity, row);
        // A Pictures save starts no screen and says so with the msg_saved toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.msg_saved), ShadowToast.getTextOfLatestToast());
        return saved(Environment.DIRECTORY_PICTURES);
    }

    @Test
    public void videoExportRendersTheOverlayOverTheClipAndOpensTheShareScreen() throws Exception {
        File clip = clip();
        NeonTextVideoActivity activity = open(clip, "video");

        save(activity, R.id.save_video);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewShareActivity.class.getName(), share.getComponent().getClassName());
        String video = share.getStringExtra("videoPath");
        // The share screen must get the same file that was saved to the shared Movies folder.
        assertEquals(saved(Environment.DIRECTORY_MOVIES), video);
        assertEquals(1.0, duration(video), 0.15);
        assertTrue(overlaid(video, clip, 5) > 0.05);
        // The share screen may start before the progress dialog closes, so its closing is awaited
        // separately.
        Waits.until("the progress dialog to close", 10_000, () -> !ShadowDialog.getLatestDialog().isShowing());
        // Frames written to the cache during the export must be gone afterwards. The folder must
        // exist, or list() returns null.
        assertEquals(0, new File(activity.getCacheDir(), "frames").list().length);
    }

    @Test
    public void aStillsClipIsExportedLoopedUnderOneWholeAnimationCycle() throws Exception {
        File clip = clip();
        // With contentType image the clip is treated as stills, and the export lasts 5 s instead
        // of the clip's 1 s.
        NeonTextVideoActivity activity = open(clip, "image");

        save(activity, R.id.save_video);

        String video = shadowOf(activity).getNextStartedActivity().getStringExtra("videoPath");
        assertEquals(5.0, duration(video), 0.15);
        // Frame 45 lies past the clip's own 10 frames, so the overlay must still be there on a
        // looped frame, compared with clip frame 5.
        assertTrue(overlaid(video, clip, 45) > 0.05);
    }

    @Test
    public void aPhotoIsTheClipsFrameWithTheOverlayInTheSharedPictures() throws Exception {
        File clip = clip();
        NeonTextVideoActivity activity = open(clip, "video");

        String photo = saveToPictures(activity, R.id.save_photo);

        assertTrue(photo, photo.endsWith(".png"));
        // ffmpeg decodes the PNG as a single frame 0, which is compared with the clip's first
        // frame.
        assertTrue(overlaid(photo, clip, 0) > 0.05);
        assertEquals(0, new File(activity.getCacheDir(), "frames").list().length);
    }

    @Test
    public void aGifIsTheClipAnimatedWithTheOverlayInTheSharedPictures() throws Exception {
        File clip = clip();
        NeonTextVideoActivity activity = open(clip, "video");

        String gif = saveToPictures(activity, R.id.save_gif);

        // A GIF file starts with the six ASCII bytes GIF89a.
        assertEquals("GIF89a", new String(Files.readAllBytes(new File(gif).toPath()), 0, 6, StandardCharsets.US_ASCII));
        assertEquals(1.0, duration(gif), 0.15);
        assertTrue(overlaid(gif, clip, 5) > 0.05);
    }

    @Test
    public void theTemplateLoadsOnTheClipAndAnEditRedrawsIt() throws Exception {
        NeonTextVideoActivity activity = open(clip(), "video");

        // No template given: the catalogue's first free one, neon_open.
        assertTrue(overlayTexts(activity).contains("OPEN"));
        List<LimitedEditText> editors = editors(activity);
        assertEquals(1, editors.size());
        // The one editor's hint is the template's own text, while the overlay shows that text
        // until the user types.
        assertEquals("OPEN", editors.get(0).getHint().toString());

        editors.get(0).setText("WORLD");
        // Idling lets the edit's redraw, posted to the main looper, reach the overlay.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> texts = overlayTexts(activity);
        assertTrue(texts.toString(), texts.contains("WORLD"));
        assertFalse(texts.toString(), texts.contains("OPEN"));
    }

    @Test
    public void withoutATemplateTheFirstFreeOneLoadsAndALockedPickOpensTheSubscriptionScreen() throws Exception {
        // The catalogue's first template is in a paid pack.
        serveCatalogue("{\"en\":[{\"name\":\"Basic\",\"type\":1,\"list\":[{\"id\":\"neon_love\",\"ver\":1,\"rev\":1}]},"
                + "{\"name\":\"Free\",\"type\":0,\"list\":[{\"id\":\"neon_hello\",\"ver\":1,\"rev\":1},{\"id\":\"neon_open\",\"ver\":1,\"rev\":1}]}]}");

        NeonTextVideoActivity activity = open(clip(), "video");
        assertTrue(overlayTexts(activity).contains("HELLO"));
        RecyclerView list = activity.findViewById(R.id.template_listview);
        // A locked template shows its lock image in the list.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.template_lock_image).getVisibility());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.template_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent subscribe = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppSubscribeActivity.class.getName(), subscribe.getComponent().getClassName());
        // The locked pick leaves the overlay and the selection on neon_hello at position 1.
        assertTrue(overlayTexts(activity).contains("HELLO"));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.template_thumb_selected).getVisibility());

        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.template_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A free pick starts no screen and swaps the overlay to its template.
        assertNull(shadowOf(activity).getNextStartedActivity());
        List<String> texts = overlayTexts(activity);
        assertTrue(texts.toString(), texts.contains("OPEN"));
        assertFalse(texts.toString(), texts.contains("HELLO"));
    }

    @Test
    public void aColourPickRecoloursTheNeonTextAndAnEditKeepsIt() throws Exception {
        NeonTextVideoActivity activity = open(clip(), "video");
        RecyclerView colors = activity.findViewById(R.id.colors_listview);
        // neon_open has one colour (list type 1); slot 2 of that list is not its own colour.
        int picked = TemplateStore.getColorSlot(1, 2)[0];

        colors.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.color_list_root).performClick();
        // Both neon layers of the one text take the picked colour at once, with no idle needed.
        assertEquals(List.of(picked, picked), neonColours(activity));

        editors(activity).get(0).setText("WORLD");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlayTexts(activity).contains("WORLD"));
        assertEquals(List.of(picked, picked), neonColours(activity));
    }

    @Test
    public void theIntensityBarSetsTheNeonIntensityAndAnEditKeepsIt() throws Exception {
        NeonTextVideoActivity activity = open(clip(), "video");
        SeekBar intensity = activity.findViewById(R.id.neon_intensity_seekbar);
        // The editor opens with the bar at 70.
        assertEquals(70, intensity.getProgress());

        intensity.setProgress(20);
        // Setting the progress from code also reaches the layers, and the value carries over
        // unchanged: 20 becomes 20f on both.
        assertEquals(List.of(20f, 20f), neonIntensities(activity));

        editors(activity).get(0).setText("WORLD");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlayTexts(activity).contains("WORLD"));
        assertEquals(List.of(20f, 20f), neonIntensities(activity));
    }

    /** Opens the editor on a template with an icon editor (id "s1"), fetched earlier and the catalogue's only one, and focuses that editor. */
    private NeonTextVideoActivity focusIconEditor(String attributes) throws Exception {
        // The file sits where a fetched template of id neon_icon for locale en is kept, so the
        // editor finds it without a download.
        File template = new File(app.getFilesDir(), "template/en/neon_icon.xml");
        template.getParentFile().mkdirs();
        // attributes is placed inside the TemplateText tag, so any value passed must start with a
        // space. colorListType and colorIndex match the colour list type 1 that neon_open uses.
        Files.write(template.toPath(), ("<com.peltenix.challa.neon.TemplateLayer"
                + " xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " xmlns:challa=\"http://schemas.android.com/apk/res-auto\""
                + " android:layout_width=\"720px\" android:layout_height=\"720px\" challa:colorListType=\"1\">"
                + "<com.peltenix.challa.neon.TemplateText android:id=\"@+id/s1\" android:text=\"\u00c7\""
                + " android:textSize=\"120px\" challa:colorIndex=\"1\" challa:editableObject=\"true\"" + attributes + "/>"
                + "</com.peltenix.challa.neon.TemplateLayer>").getBytes(StandardCharsets.UTF_8));
        serveCatalogue("{\"en\":[{\"name\":\"Free\",\"type\":0,\"list\":[{\"id\":\"neon_icon\",\"ver\":1,\"rev\":1}]}]}");
        NeonTextVideoActivity activity = open(clip(), "video");
        RecyclerView symbols = activity.findViewById(R.id.symbol_listview);
        // The symbol list stays hidden until an icon editor has focus.
        assertEquals(View.GONE, symbols.getVisibility());

        // Focusing the icon editor opens the symbol list.
        for (View view : EditableTemplate.collectViews(activity.findViewById(R.id.neon_edit_layout))) {
            if (view instanceof SymbolTextView) {
                // The icon editor shows up as a SymbolTextView inside neon_edit_layout.
                view.requestFocus();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, symbols.getVisibility());
        return activity;
    }

    private static void pickSymbol(NeonTextVideoActivity activity, int row) {
        RecyclerView symbols = activity.findViewById(R.id.symbol_listview);
        symbols.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.symbol_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSymbolPickPutsTheChosenIconInTheOverlay() throws Exception {
        // The app's symbol list; picking one puts it in the overlay.
        NeonTextVideoActivity activity = focusIconEditor("");
        // Without a list of its own, the template uses the app's symbols, so row 2 of the list is
        // entry 2 of getBannerSymbols.
        String chosen = TemplateStore.getBannerSymbols()[2];
        pickSymbol(activity, 2);

        List<String> texts = overlayTexts(activity);
        assertTrue(texts.toString(), texts.contains(chosen));
        // The picked symbol replaces the template's own icon text.
        assertFalse(texts.toString(), texts.contains("\u00c7"));
    }

    @Test
    public void aSymbolOfTheTemplatesOwnListGoesIntoTheOverlayAsListed() throws Exception {
        // The template's list is escaped as JSON text is: its row 1 is the shrug with a backslash.
        NeonTextVideoActivity activity = focusIconEditor(" challa:symbolList=\"0,\u00af\\\\_(\u30c4)_/\u00af\"");
        pickSymbol(activity, 1);

        List<String> texts = overlayTexts(activity);
        assertTrue(texts.toString(), texts.contains("\u00af\\_(\u30c4)_/\u00af"));
    }

    @Test
    public void aFailedComposeClosesTheProgressWithoutTheShareScreen() throws Exception {
        File clip = clip();
        NeonTextVideoActivity activity = open(clip, "video");
        // Deleting the clip after the editor has opened it makes the compose step fail when it
        // reads the clip.
        assertTrue(clip.delete());

        save(activity, R.id.save_video);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed export must still close its progress and empty the frames folder.
        assertEquals(0, new File(activity.getCacheDir(), "frames").list().length);
    }

    @Test
    public void aFailedFontDownloadClosesItsDialogAndReportsTheFailure() throws Exception {
        NeonTextVideoActivity activity = open(clip(), "video");
        // A file URI to a file that was never created, so the download fails.
        String font = new File(folder.getRoot(), "missing.ttf").toURI().toString();
        new FontDownloader().downloadFontWithListener(activity, font, 1000);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        Waits.until("the download to end", 10_000, () -> !progress.isShowing());
        // The failure is logged under the ChallaNeon tag with the font's URL.
        assertTrue(ShadowLog.getLogsForTag("ChallaNeon").stream().anyMatch(log -> log.msg.equals("font download failed " + font)));
    }
}
