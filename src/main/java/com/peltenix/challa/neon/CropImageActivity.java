/*
 * Lets the user crop the image named by the "videoPath" extra in one of five modes and turns the
 * result into a half-second video for the neon text editor. Three modes load the file into the
 * CropImage view and lock a 16:9, 9:16 or 1:1 frame; two decode it, pad it with transparent bars
 * to 16:9 or 9:16 and lock that ratio. The mode buttons set squareMode, which the confirm button
 * passes to cropAndSave with the view's cropped bitmap. On an io thread the bitmap is blurred or
 * scaled to a fixed size, written as PNG and encoded by FFmpeg into temp.mp4, after which
 * NeonTextVideoActivity opens.
 */
package com.peltenix.challa.neon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.CroppedImageFile;
import com.peltenix.challa.neon.util.Logger;
import com.peltenix.challa.neon.view.CropImage;
import com.peltenix.challa.neon.view.base.CircularLoadingDialog;

import cropper.util.BitmapLoadUtils;
import cropper.util.GLUtils;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

public class CropImageActivity extends AppCompatActivity {
    /**
     * Holds the source image and crop frame; the mode handlers load into it, and isBigEnough and
     * the confirm button read bitmaps from it.
     */
    private CropImage cropView;
    private String videoPath;
    /**
     * Subscription for the background crop, kept so onStop can dispose it.
     */
    private Disposable loadTask;
    /**
     * Shown on confirm and set not to close on outside touches; dismissed on a failed crop or in
     * onStop.
     */
    private CircularLoadingDialog progressDialog;

    /**
     * Each mode handler selects its own button and deselects the other four, so the five buttons
     * act as one choice.
     */
    private ImageButton ratio169Button;
    private ImageButton ratio916Button;
    private ImageButton ratio11Button;
    private ImageButton ratio169PadButton;
    private ImageButton ratio916PadButton;

    /**
     * True for the 1:1 mode, including the initial one posted from onCreate; cropAndSave then
     * produces a 1080x1080 output even if the cropped bitmap is not square.
     */
    private boolean squareMode = true;

    // Pads a cropped bitmap with transparent bars to achieve a 16:9 aspect ratio.
    private Bitmap padToWidescreen(Bitmap input) {
        // Half the width the input lacks for 16:9, used to centre it. A 900x900 input needs 1600
        // px, so gap is (1600 - 900) / 2 = 350 and 350 transparent px remain on each side; an
        // input wider than 16:9 gives a negative gap and its sides fall outside the canvas.
        int gap = (int)(input.getHeight() * 16.0f / 9 - input.getWidth()) / 2;
        Bitmap outputBitmap = Bitmap.createBitmap((int)(input.getHeight() * 16.0f / 9 + 0.5f), input.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(input, gap, 0, null);

        // scale down to at most 1280 px wide
        float xscale = 1.0f;
        // Continuing the 900x900 example, the 1600x900 canvas gives xscale 0.8 and a 1280x720
        // result; the same factor is applied to the height so the 16:9 shape is kept.
        if (outputBitmap.getWidth() > 1280) {
            xscale = (float)1280 / (float)outputBitmap.getWidth();
            Bitmap newBitmap = Bitmap.createScaledBitmap(outputBitmap, (int)(outputBitmap.getWidth() * xscale + 0.5f), (int)(outputBitmap.getHeight() * xscale + 0.5f), false);
            outputBitmap.recycle();
            return newBitmap;
        } else {
            return outputBitmap;
        }
    }

    /**
     * Resizes and saves on an io thread and reports only failure on the main thread: false
     * dismisses the dialog and shows the crop-failure toast, while on success the dialog stays
     * until FFmpeg's callback finishes the activity or onStop runs.
     */
    void cropAndSave(Context context, Bitmap bitmap, boolean isSquare) {
        loadTask = Observable.fromCallable(() -> {
            try {
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();

                boolean actionSuccess = false;

                Bitmap blurredCropped = null;

                // Takes the square path when the ratio is within 0.02 of 1 or square mode was
                // chosen. A 1000x990 crop gives 1.0101 and counts as square in any mode; 1000x970
                // gives 1.031 and does not.
                if (Math.abs(((float)width / height) - 1.f) < 0.02 || isSquare) {
                    try {
                        // A null result and an exception from the blurred resize both fall through
                        // to the plain scaling below.
                        blurredCropped = AppUtils.blurBitmapResized(context, bitmap, 1080, 1080);
                        if (blurredCropped != null) {
                            actionSuccess = true;
                        }
                    } catch (Exception e) {
                        Logger.logException("crop try 1 error", e);
                    }

                    if (!actionSuccess) {
                        try {
                            // Fallback stretches to 1080x1080 without filtering; if this throws,
                            // the task returns false.
                            blurredCropped = Bitmap.createScaledBitmap(bitmap, 1080, 1080, false);
                        } catch (Exception e) {
                            return false;
                        }

                        if (blurredCropped != null) {
                            actionSuccess = true;
                        }
                    }
                } else {
                    // Landscape crops go to 1920x1080 and portrait ones to 1080x1920; equal sides
                    // never reach here because the square test above catches them.
                    int rw = width > height ? 1920 : 1080;
                    int rh = width > height ? 1080 : 1920;

                    try {
                        blurredCropped = AppUtils.blurBitmapResized(context, bitmap, rw, rh);
                        if (blurredCropped != null) {
                            actionSuccess = true;
                        }
                    } catch (Exception e) {
                        Logger.logException("crop try error", e);
                    }

                    if (!actionSuccess) {
                        rw = width > height ? 1920 : 1080;
                        rh = width > height ? 1080 : 1920;

                        try {
                            blurredCropped = Bitmap.createScaledBitmap(bitmap, rw, rh, false);
                        } catch (Exception e) {
                            return false;
                        }

                        if (blurredCropped != null) {
                            actionSuccess = true;
                        }
                    }
                }

                // saveCroppedImage also starts the FFmpeg encoding; a RuntimeException from it is
                // caught below and becomes false.
                if(actionSuccess) {
                    saveCroppedImage(context, blurredCropped);
                }
                return actionSuccess;

            } catch (Exception e) {
                // Unexpected failures, like the fallback failures above, return false; the
                // subscriber then closes the dialog and shows the crop failure.
                Logger.logException("action failed", e);
                return false;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            if (!result) {
                progressDialog.dismiss();
                Toast.makeText(CropImageActivity.this, R.string.msg_fail_to_crop, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Writes the bitmap to the file from CroppedImageFile and, if that file is readable
     * afterwards, encodes it to video. PNG is lossless, so the quality argument 90 has no effect.
     */
    private void saveCroppedImage(Context context, Bitmap bmp) {
        FileOutputStream out = null;
        try {
            // Size is read before bmp.recycle() below so it can still be passed to
            // createVideoFromImage.
            final int width = bmp.getWidth();
            final int height = bmp.getHeight();

            File croppedFile = CroppedImageFile.getFile(context);
            if (croppedFile != null) {
                out = new FileOutputStream(croppedFile);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                bmp.recycle();
                if (croppedFile.exists() && croppedFile.canRead()) {
                    createVideoFromImage(context, croppedFile.getAbsolutePath(), width, height);
                }
            }
        } catch (Exception e) {
            // Any failure, including one from starting FFmpeg, is rethrown unchecked so
            // cropAndSave's outer catch turns it into a false result.
            throw new RuntimeException(e);
        } finally {
            // The stream is flushed and closed even after a failure; errors while closing are only
            // logged.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Logger.logException("crop file error ", e);
                }
            }
        }
    }

    /**
     * Each argument list loops the single image for 0.5 s, 15 frames at 30 fps, encodes H.264 in
     * yuv420p and overwrites filesDir/temp.mp4, the same file CutVideoActivity writes. Portrait
     * and landscape differ only in scale; the square list sets the rate with an fps filter and
     * -vsync 0 instead of -r.
     */
    private void createVideoFromImage(Context context, String imageFile, int width, int height) {
        final String outputDir = context.getFilesDir().getAbsolutePath();
        String[] vfxcommandPortrait = {
                "-loop", "1",
                "-framerate", "30",
                "-i", imageFile,
                "-c:v", "libx264",
                "-pix_fmt", "yuv420p",
                "-r", "30",
                "-vf", "scale=720:1280",
                "-t", "0.5",
                outputDir+"/temp.mp4",
                "-y"
        };

        String[] vfxcommandLandscape = {
                "-loop", "1",
                "-framerate", "30",
                "-i", imageFile,
                "-c:v", "libx264",
                "-pix_fmt", "yuv420p",
                "-r", "30",
                "-vf", "scale=1280:720",
                "-t", "0.5",
                outputDir+"/temp.mp4",
                "-y"
        };

        String[] vfxcommandSquare = {
                "-loop", "1",
                "-i", imageFile,
                "-framerate", "30",
                "-c:v", "libx264",
                "-pix_fmt", "yuv420p",
                "-vsync", "0",
                "-vf", "fps=30,scale=720:720",
                "-t", "0.5",
                outputDir+"/temp.mp4",
                "-y"
        };

        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(CropImageActivity.this);
            // Picks by the saved bitmap's size: equal sides use 720x720, wider uses 1280x720,
            // otherwise 720x1280. A 1920x1080 bitmap from cropAndSave therefore becomes a 1280x720
            // video.
            ffmpeg.execute(width == height ? vfxcommandSquare : (width >= height ? vfxcommandLandscape : vfxcommandPortrait), new ExecuteBinaryResponseHandler() {

                @Override
                public void onSuccess(String s) {}

                @Override
                public void onFinish() {
                    // Runs when the command ends; after a failed run onFailure has already deleted
                    // temp.mp4, so the editor opens only when the file exists, while the activity
                    // is finished either way.
                    File targetFile = new File(outputDir + "/temp.mp4");
                    if (targetFile.exists()) {

                        // The editor receives the same temp.mp4 as a path and as a URI string,
                        // marked with contentType image.
                        Intent intent = new Intent(getApplicationContext(), NeonTextVideoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("videoPath", outputDir+"/temp.mp4");
                        intent.putExtra("videoUri", URI.create(outputDir+"/temp.mp4").toString());
                        intent.putExtra("contentType", "image");
                        startActivity(intent);
                    }

                    // Applied even when no editor was started, since the activity finishes in both
                    // cases.
                    CropImageActivity.this.overridePendingTransition(R.animator.anim_fade_in, R.animator.anim_fade_out);
                    // cleanup
                    cropView.setImageBitmap(null);
                    finish();
                }

                @Override
                public void onFailure(String s) {
                    // Deletes any partial output and shows the crop-failure toast.
                    new File(outputDir + "/temp.mp4").delete();
                    Toast.makeText(CropImageActivity.this, R.string.msg_fail_to_crop, Toast.LENGTH_SHORT).show();
                }
            });
        }  catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Return true if the cropping image reaches the target width or the target height
    private boolean isBigEnough(int targetWidth, int targetHeight) {
        Bitmap bitmap = cropView.getViewBitmap();
        // No loaded bitmap counts as too small, so the caller shows its toast and keeps the
        // previous ratio.
        if(bitmap == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Fails only when both sides are below the targets: with (16, 9) a 10x8 bitmap fails but a
        // 10x20 one passes.
        if(width < targetWidth && height < targetHeight) {
            return false;
        }
        return true;
    }

    // Pads a cropped bitmap with transparent bars to achieve a 9:16 aspect ratio.
    private Bitmap padToPortrait(Bitmap input) {
        // Half the height the input lacks for 9:16. A 1080x1080 input gives a 1080x1920 canvas and
        // gap (1920 - 1080) / 2 = 420, so it is drawn 420 px from the top; a taller input gets a
        // negative gap and loses its top and bottom.
        int gap = (int)(input.getWidth() * 16.0f / 9 - input.getHeight()) / 2;
        Bitmap outputBitmap = Bitmap.createBitmap(input.getWidth(), (int)(input.getWidth() * 16.0f / 9 + 0.5f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(input, 0, gap, null);

        // scale down to at most 1280 px high
        float scale = 1.f;
        // The 1080x1920 canvas exceeds 1280, so scale is 1280 / 1920 = 0.667 and the result is
        // 720x1280.
        if (outputBitmap.getHeight() > 1280) {
            scale = (float)1280 / (float)outputBitmap.getHeight();
            Bitmap newBitmap = Bitmap.createScaledBitmap(outputBitmap, (int)(outputBitmap.getWidth() * scale + 0.5f), (int)(outputBitmap.getHeight() * scale + 0.5f), false);
            outputBitmap.recycle();
            return newBitmap;
        } else {
            return outputBitmap;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        AppUtils.setImmersiveMode(CropImageActivity.this);

        cropView = (CropImage) findViewById(R.id.image);

        String log = "crop maxTextureSize = " + GLUtils.getMaxTextureSize();

        Intent intent = getIntent();
        // Every mode handler reloads or re-decodes the image from this path rather than reusing an
        // earlier bitmap.
        videoPath = intent.getStringExtra("videoPath");

        progressDialog = new CircularLoadingDialog(this);

        ratio169Button = (ImageButton)findViewById(R.id.ratio169btn);
        ratio916Button = (ImageButton)findViewById(R.id.ratio916btn);
        ratio11Button = (ImageButton)findViewById(R.id.ratio11btn);
        ratio169PadButton = (ImageButton)findViewById(R.id.ratio169padbtn);
        ratio916PadButton = (ImageButton)findViewById(R.id.ratio916padbtn);

        // Plain 16:9 mode: the padded flag is cleared and the file reloaded, replacing a padded
        // bitmap from another mode, before the size check. If the check fails a toast shows and
        // the frame keeps its previous ratio; any exception is only logged.
        ratio169Button.setOnClickListener(v -> {
            ratio169Button.setSelected(true);
            ratio916Button.setSelected(false);
            ratio11Button.setSelected(false);
            ratio169PadButton.setSelected(false);
            ratio916PadButton.setSelected(false);

            squareMode = false;

            try {
                cropView.setBitmapPadded(false);
                cropView.setImageFilePath(videoPath);
                if(isBigEnough(16, 9)) {
                    cropView.setAspectRatio(16, 9);
                } else {
                    Toast.makeText(CropImageActivity.this, R.string.msg_file_cant_accept, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Logger.logException("crop error", e);
            }
        });

        // Same steps as the 16:9 handler with a 9:16 frame.
        ratio916Button.setOnClickListener(v -> {
            ratio169Button.setSelected(false);
            ratio916Button.setSelected(true);
            ratio11Button.setSelected(false);
            ratio169PadButton.setSelected(false);
            ratio916PadButton.setSelected(false);

            squareMode = false;

            try {
                cropView.setBitmapPadded(false);
                cropView.setImageFilePath(videoPath);
                if(isBigEnough(9, 16)) {
                    cropView.setAspectRatio(9, 16);
                } else {
                    Toast.makeText(CropImageActivity.this, R.string.msg_file_cant_accept, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Logger.logException("crop error", e);
            }

        });

        // Same steps with a 1:1 frame; this is the only click handler that sets squareMode to
        // true.
        ratio11Button.setOnClickListener(v -> {
            ratio169Button.setSelected(false);
            ratio916Button.setSelected(false);
            ratio11Button.setSelected(true);
            ratio169PadButton.setSelected(false);
            ratio916PadButton.setSelected(false);

            try {
                squareMode = true;

                cropView.setBitmapPadded(false);
                cropView.setImageFilePath(videoPath);
                if(isBigEnough(1, 1)) {
                    cropView.setAspectRatio(1, 1);
                } else {
                    Toast.makeText(CropImageActivity.this, R.string.msg_file_cant_accept, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Logger.logException("crop error", e);
            }

        });

        // Padded 16:9 mode: decodes within 1000x1000 bounds, pads, shows the padded bitmap and
        // marks the view as padded before the size check.
        ratio169PadButton.setOnClickListener(v -> {
            ratio169Button.setSelected(false);
            ratio916Button.setSelected(false);
            ratio11Button.setSelected(false);
            ratio169PadButton.setSelected(true);
            ratio916PadButton.setSelected(false);

            squareMode = false;

            try {
                Bitmap source = BitmapLoadUtils.decode(videoPath, 1000, 1000, true);
                // padToWidescreen draws source into a new bitmap, so source can be recycled
                // right after.
                Bitmap bitmap = padToWidescreen(source);
                source.recycle();
                cropView.setImageBitmap(bitmap);
                cropView.setBitmapPadded(true);
                if(isBigEnough(16, 9)) {
                    cropView.setAspectRatio(16, 9);
                } else {
                    Logger.log("msg_file_cant_accept");
                    Toast.makeText(CropImageActivity.this, R.string.msg_file_cant_accept, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Logger.logException("crop error", e);
            }
        });

        // Padded 9:16 mode: the same steps with padToPortrait and 1080x1080 decode bounds.
        ratio916PadButton.setOnClickListener(v -> {
            ratio169Button.setSelected(false);
            ratio916Button.setSelected(false);
            ratio11Button.setSelected(false);
            ratio169PadButton.setSelected(false);
            ratio916PadButton.setSelected(true);

            squareMode = false;

            try {
                Bitmap source = BitmapLoadUtils.decode(videoPath, 1080, 1080, true);
                Bitmap bitmap = padToPortrait(source);
                source.recycle();
                cropView.setImageBitmap(bitmap);
                cropView.setBitmapPadded(true);
                if(isBigEnough(9, 16)) {
                    cropView.setAspectRatio(9, 16);
                } else {
                    Logger.log("msg_file_cant_accept");
                    Toast.makeText(CropImageActivity.this, R.string.msg_file_cant_accept, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Logger.logException("crop error", e);
            }
        });

        View backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(v -> onBackPressed());

        View confirmButton = findViewById(R.id.edit_navi_confirm_button);
        confirmButton.setOnClickListener(v -> {
            // Taps are ignored while the crop view reports busy.
            if (cropView.isBusy()) return;

            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);

            // A null crop is handled here on the main thread, before any background work starts.
            Bitmap croppedImage = cropView.getCroppedImage();
            if (croppedImage != null) {
                cropAndSave(getApplicationContext(), croppedImage, squareMode);
            } else {
                Logger.log("msg_file_cant_accept");
                progressDialog.dismiss();
                Toast.makeText(CropImageActivity.this, R.string.msg_fail_to_crop, Toast.LENGTH_SHORT).show();
            }
        });

        // Applies the initial 1:1 mode 500 ms after creation, with the same steps as the 1:1
        // button.
        new Handler().postDelayed(() -> {
            ratio169Button.setSelected(false);
            ratio916Button.setSelected(false);
            ratio11Button.setSelected(true);
            ratio169PadButton.setSelected(false);
            ratio916PadButton.setSelected(false);

            squareMode = true;
            try {
                cropView.setBitmapPadded(false);
                cropView.setImageFilePath(videoPath);
                if(isBigEnough(1, 1)) {
                    cropView.setAspectRatio(1, 1);
                } else {
                    Logger.log("msg_file_cant_accept");
                    Toast.makeText(CropImageActivity.this, R.string.msg_file_cant_accept, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Logger.logException("crop error", e);
            }
        }, 500);

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.setImmersiveMode(CropImageActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Any exception from dismissing is only printed, so onStop still goes on to dispose
            // the task.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Disposing drops the pending crop result so it no longer reaches the dialog or toast
        // after the activity stops.
        if (loadTask != null && !loadTask.isDisposed()) {
            loadTask.dispose();
        }
    }

}
