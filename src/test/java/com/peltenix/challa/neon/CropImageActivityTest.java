/*
 * Tests the crop screen with real bitmaps, which NATIVE graphics mode provides, so JPEG encoding,
 * decoding and crop sizes are computed for real. photo writes a blue JPEG with a yellow circle
 * into a temporary folder. open starts CropImageActivity with the extras an imported image
 * carries, then runs the main looper for 500 ms so the default 1:1 set-up has finished. The tests
 * then press confirm or ratio buttons and inspect the saved crop, the clip and the editor intent,
 * or the failure messages.
 */
package com.peltenix.challa.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.view.CropImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

/** Cropping an imported photo into a short clip for the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    /**
     * Each test gets a new folder, deleted afterwards, so the fixed names photo.jpg and broken.jpg
     * never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Call this at most once per test: newFile throws if photo.jpg already exists.
     */
    private File photo(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        // The circle's radius is a third of the height, so it fits inside any frame and the image
        // is not a single flat colour.
        canvas.drawCircle(width / 2f, height / 2f, height / 3f, paint);
        // Quality 90 JPEG below; the extension matches the encoding, so both name-based and
        // content-based readers see an image.
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Opens the crop screen as MainActivity does for an imported image, past its default 1:1 set-up. */
    private CropImageActivity open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .setData(Uri.fromFile(file))
                .putExtra("videoPath", file.getAbsolutePath())
                .putExtra("contentType", "image");
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        // Posted set-up work, such as the default 1:1 crop, runs only when the looper is advanced,
        // so 500 ms of main-looper time passes before the activity is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /**
     * An 800×600 photo confirmed at the default 1:1 ratio must leave one 1080×1080 crop in
     * files/cropped and an MP4 handed to the editor.
     */
    @Test
    public void confirmSavesTheCropMakesAClipAndOpensTheEditor() throws IOException {
        CropImageActivity activity = open(photo(800, 600));

        // Confirm encodes in the background; Clips.editorOpenedWith waits up to 60 s for the
        // editor intent.
        activity.findViewById(R.id.edit_navi_confirm_button).performClick();
        Intent editor = Clips.editorOpenedWith(activity, "image");
        assertTrue(activity.isFinishing());

        // Exactly one file means confirm writes a single crop and no leftovers.
        File[] crops = new File(activity.getFilesDir(), "cropped").listFiles();
        assertEquals(1, crops.length);
        // inJustDecodeBounds reads only the header, so this gives the saved size without
        // allocating the pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(crops[0].getAbsolutePath(), bounds);
        assertEquals(1080, bounds.outWidth);
        assertEquals(1080, bounds.outHeight);

        byte[] head = new byte[8];
        try (RandomAccessFile in = new RandomAccessFile(editor.getStringExtra("videoPath"), "r")) {
            in.readFully(head);
        }
        // An MP4 file begins with a box whose size fills bytes 0 to 3 and whose type "ftyp" fills
        // bytes 4 to 7; this checks that the clip is an MP4 container.
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
    }

    @Test
    public void unreadableFileIsRefusedAndConfirmShowsCropFailureWithoutHangingTheDialog() throws IOException {
        File file = folder.newFile("broken.jpg");
        // Plain text under a .jpg name, so the file exists but cannot be decoded.
        Files.write(file.toPath(), "not an image".getBytes("US-ASCII"));
        CropImageActivity activity = open(file);
        // Opening already rejects the file, with the "can't accept" toast.
        assertEquals(activity.getString(R.string.msg_file_cant_accept), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.edit_navi_confirm_button).performClick();
        // Idling runs whatever confirm posted, so the failure toast and the dialog dismissal have
        // happened before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.msg_fail_to_crop), ShadowToast.getTextOfLatestToast());
        // The progress dialog must be closed after the failure, no editor may start, and the
        // screen stays open so the user can choose again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ratioButtonAfterAPadButtonCropsTheFullSizeFileAgain() throws IOException {
        // A 1200×900 photo at 1:1 gives the largest square the height allows: 900×900, allowing 2
        // px of rounding.
        CropImageActivity activity = open(photo(1200, 900));
        CropImage cropView = activity.findViewById(R.id.image);
        Bitmap fromFile = cropView.getCroppedImage();
        assertNotNull(fromFile);
        assertEquals(900, fromFile.getWidth(), 2);
        assertEquals(900, fromFile.getHeight(), 2);

        // A pad ratio followed by 1:1 must crop the full-size file again. If it cropped the padded
        // image instead, the size would differ from the first crop.
        activity.findViewById(R.id.ratio169padbtn).performClick();
        activity.findViewById(R.id.ratio11btn).performClick();

        Bitmap again = cropView.getCroppedImage();
        assertEquals(fromFile.getWidth(), again.getWidth());
        assertEquals(fromFile.getHeight(), again.getHeight());
    }
}
