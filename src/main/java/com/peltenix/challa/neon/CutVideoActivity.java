/*
 * Trims a video given by path to at most 15 seconds and hands the result to the neon text editor.
 * onCreate reads the "videoPath" and "duration" extras and finishes at once when the duration is
 * not positive; otherwise it calls trimVideo on an io thread. trimVideo starts an FFmpeg stream
 * copy into filesDir/temp.mp4, and the completion callback opens NeonTextVideoActivity when that
 * file is readable and then finishes this activity.
 */
package com.peltenix.challa.neon;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

import java.io.File;
import java.net.URI;

public class CutVideoActivity extends AppCompatActivity {

    private Disposable loadTask;
    private int maxDurationSeconds = 15; // 15 secs

    private void trimVideo(String videoPath, long duration) {
        final String outputDir = getFilesDir().getAbsolutePath();

        long trimDuration = 0;
        // The duration extra is in milliseconds and integer division truncates: 9999 ms gives 9 s,
        // 40000 ms gives 40 s and is capped to 15, and anything under 1000 ms gives 0.
        trimDuration = duration / 1000;
        if (trimDuration > maxDurationSeconds) {
            trimDuration = maxDurationSeconds;
        }

        // Both streams are copied without re-encoding and -t keeps only the first trimDuration
        // seconds; -y overwrites temp.mp4, which CropImageActivity also writes.
        String[] complexVfxCommand = {
                "-i", videoPath,
                "-acodec", "copy",
                "-vcodec", "copy",
                "-t", String.valueOf(trimDuration),
                outputDir+"/temp.mp4",
                "-y"
        };

        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(this);
            ffmpeg.execute(complexVfxCommand, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onFinish() {
                    // Runs when FFmpeg ends; the editor opens only if readable output exists, and
                    // the activity finishes either way.
                    File targetFile = new File(outputDir + "/temp.mp4");
                    if (targetFile.exists() && targetFile.canRead()) {
                        Intent intent = new Intent(CutVideoActivity.this, NeonTextVideoActivity.class);
                        intent.putExtra("videoPath", outputDir+"/temp.mp4");
                        URI uri = URI.create(outputDir+"/temp.mp4");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("videoUri", uri.toString());
                        // Unlike the crop path, the editor gets an empty template and contentType
                        // video.
                        intent.putExtra("template", "");
                        intent.putExtra("contentType", "video");
                        CutVideoActivity.this.startActivity(intent);
                        CutVideoActivity.this.overridePendingTransition(R.animator.anim_fade_in, R.animator.anim_fade_out);
                    }
                    CutVideoActivity.this.finish();
                }

                @Override
                public void onFailure(String s) {
                }
            });
        }  catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_video);
        AppUtils.setImmersiveMode(CutVideoActivity.this);

        Intent intent = getIntent();
        String videoPath = intent.getStringExtra("videoPath");
        long duration = intent.getLongExtra("duration", 0L);
        if (duration > 0L) {
            loadTask = Observable.fromCallable(() -> {
                try {
                    // trimVideo only starts FFmpeg asynchronously, so true means the command was
                    // launched; false comes from an exception while starting it, and then the
                    // activity finishes.
                    trimVideo(videoPath, duration);
                    return true;
                } catch (Exception e) {
                    Logger.logException("action failed", e);
                    return false;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                if (!result) {
                    finish();
                }
            });

        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disposing drops the pending start result once the activity stops.
        if (loadTask != null && !loadTask.isDisposed()) {
            loadTask.dispose();
        }
    }

}
