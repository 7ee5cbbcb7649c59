/*
 * Plays a saved video in a loop on a TextureView and offers buttons that share it to fixed app
 * packages or through a system chooser. onCreate reads the videoPath extra, and initViews shows
 * the saved message, wires the buttons and, when no purchase exists, schedules an interstitial ad
 * after two seconds. When the texture's surface becomes available, a MoviePlayer is built on it,
 * the view is scaled to the video's aspect ratio, and a looping PlayerThread starts. onPause and
 * surface destruction stop and join that thread, and onResume starts a new one on the existing
 * player.
 */
package com.peltenix.challa.neon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.filter.TemplateStore;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.video.player.MoviePlayer;

import java.io.File;
import java.io.IOException;

public class PreviewShareActivity extends Activity implements TextureView.SurfaceTextureListener, MoviePlayer.EndListener {

    /**
     * Log tag, taken from the fully qualified class name.
     */
    private static final String TAG = PreviewShareActivity.class.getName();
    /**
     * Set from the videoPath extra in onCreate. The player and every share path read it.
     */
    private String videoPath;

    /**
     * Created in onSurfaceTextureAvailable and kept across pauses, so onResume can start a new
     * thread on it.
     */
    private MoviePlayer player;
    private TextureView textureView;

    /**
     * Null whenever playback is stopped. onPause and onSurfaceTextureDestroyed stop it, wait for
     * it to end, and then clear it.
     */
    private MoviePlayer.PlayerThread playbackController;

    private View homeButton;
    private TextView titleView;

    private LinearLayout menuLayout;
    private LinearLayout tiktokButton;
    private LinearLayout instagramButton;
    private LinearLayout youtubeButton;
    private LinearLayout moreButton;

    private FrameLayout naviLayout;
    private FrameLayout savedMessage;

    private FirebaseAnalytics analytics;

    private Context context;

    /**
     * Shared by all four share buttons, so a tap on any of them blocks the others for
     * DOUBLE_CLICK_TIME_DELTA milliseconds.
     */
    private long lastClickTime = 0;
    private static final long DOUBLE_CLICK_TIME_DELTA = 1000;

    @SuppressLint({"ResourceType", "ClickableViewAccessibility"})
    private void initViews() {

        textureView = (TextureView) findViewById(R.id.neon_text_video_background);
        textureView.setSurfaceTextureListener(this);
        textureView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        titleView = (TextView) findViewById(R.id.preview_title);
        naviLayout = (FrameLayout) findViewById(R.id.preview_navi_layout);

        savedMessage = (FrameLayout) findViewById(R.id.saved_message);
        // The saved banner and its image and text are shown as soon as the screen opens.
        savedMessage.setVisibility(View.VISIBLE);
        findViewById(R.id.saved_image).setVisibility(View.VISIBLE);
        findViewById(R.id.saved_text).setVisibility(View.VISIBLE);

        // The ad is scheduled only when TemplateStore reports no purchase. The Runnable runs on
        // the main looper 2000 ms after initViews.
        if (!TemplateStore.hasAnyPurchase()) {
            final InterstitialAdManager adManager = new InterstitialAdManager(this);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adManager.showAd();
                }
            }, 2000);
        }

        menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        menuLayout.setVisibility(View.VISIBLE);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        homeButton = findViewById(R.id.button_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TASK together with NEW_TASK clears the current task, so MainActivity
                // starts as the only activity. The splash extra is the string "false", not a
                // boolean.
                Intent intent = new Intent(PreviewShareActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("splash", "false");
                startActivity(intent);
            }
        });

        tiktokButton = (LinearLayout) findViewById(R.id.button_share_tiktok);
        tiktokButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps within one second of the last accepted share tap.
                if (SystemClock.elapsedRealtime() - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Bundle eventBundle = new Bundle();
                eventBundle.putString("app", "tiktok");
                // Logs which share target was tapped before the share starts.
                PreviewShareActivity.this.analytics.logEvent("ShareButtonClick", eventBundle);

                // The empty string becomes the chooser title when the app is installed.
                shareOrOpenStore(videoPath, "com.ss.android.ugc.trill", "");
            }
        });

        instagramButton = (LinearLayout) findViewById(R.id.button_share_instagram);
        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Bundle eventBundle = new Bundle();
                eventBundle.putString("app", "instagram");
                PreviewShareActivity.this.analytics.logEvent("ShareButtonClick", eventBundle);

                shareOrOpenStore(videoPath, "com.instagram.android", "");
            }
        });

        youtubeButton = (LinearLayout) findViewById(R.id.button_share_youtube);
        youtubeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Bundle eventBundle = new Bundle();
                eventBundle.putString("app", "youtube");
                PreviewShareActivity.this.analytics.logEvent("ShareButtonClick", eventBundle);

                shareOrOpenStore(videoPath, "com.google.android.youtube", "");
            }
        });

        moreButton = (LinearLayout) findViewById(R.id.button_share_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                Bundle eventBundle = new Bundle();
                eventBundle.putString("app", "others");
                PreviewShareActivity.this.analytics.logEvent("ShareButtonClick", eventBundle);

                // The generic share uses type video/mp4 and no target package, so the chooser
                // lists every app that accepts that type.
                Intent videoIntent = new Intent(Intent.ACTION_SEND);
                videoIntent.setType("video/mp4");
                File videoFile = new File(videoPath);
                Uri videoUri;
                // Below API 24 a file Uri is passed. From API 24 on, a FileProvider content Uri
                // under the given authority is used, because file Uris cannot be passed to other
                // apps there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    videoUri = Uri.fromFile(videoFile);
                    videoIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                } else

                {
                    videoUri = FileProvider.getUriForFile(getApplicationContext(), "com.peltenix.challa.challa_neon_iap.provider", videoFile);
                    if (videoUri != null) {
                        videoIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                    }
                }

                Intent chooser = Intent.createChooser(videoIntent, "Share to");
                startActivity(chooser);
            }
        });

    }


    /**
     * Scales the view so the video keeps its aspect ratio inside it, then centers it. For a
     * 1080x1920 view and a 1920x1080 video, the ratio is 0.5625 and the height is 607, which fits,
     * so xoff is 0 and yoff is 656. For a 1080x1920 video in a 1080x1000 view, the height of 1920
     * is too large, so it becomes 1000 with a width of 562, and xoff is 259.
     */
    private void adjustVideoTransform(int videoWidth, int videoHeight, int videoRotation) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();

        double videoRatio = (double) videoHeight / (double) videoWidth;

        int newWidth = viewWidth;
        int newHeight = (int) ((double) newWidth * videoRatio);

        // Fit to the view height when the width-fitted video does not leave spare height
        if (viewHeight <= newHeight) {
            newHeight = viewHeight;
            newWidth = (int) ((double) viewHeight / videoRatio);
        }

        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;

        // Falls back to a zero vertical offset if the centered offset is negative or would push
        // the frame past the bottom of the view.
        if (yoff < 0 || yoff + newHeight > viewHeight)
            yoff = 0;


        Matrix matrix = new Matrix();
        textureView.getTransform(matrix);
        // setScale replaces the matrix that getTransform loaded, so only this scale and the
        // translation below make up the transform.
        matrix.setScale((float) newWidth / (float) viewWidth, (float) newHeight / (float) viewHeight);
        matrix.postTranslate(xoff, yoff);
        textureView.setTransform(matrix);
    }

    // 목적 경로 path 에 저장된 비디오 데이터를 특정 프로젝트(packageName) 에 전달
    private void shareVideoToPackage(String path, String packageName, String message) {
        // Restricting the intent to packageName limits the chooser to that app's share targets.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("video/*");
        sendIntent.setPackage(packageName);

        File videoFile = new File(path);
        Uri videoUri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            videoUri = Uri.fromFile(videoFile); // 만약 OS 버전이 24미만 이라면 Uri 참조값으로만 (경로 형식을 참조하고 있음)
            sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        } else {
            videoUri = FileProvider.getUriForFile(getApplicationContext(), "com.peltenix.challa.challa_neon_iap.provider", videoFile);
            if (videoUri != null) { // 해당 비디오 데이터에 대한 권한을 전달
                sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            }
        }

        // The message argument is the chooser title, and every caller here passes an empty string.
        Intent chooser = Intent.createChooser(sendIntent, message);

        startActivity(chooser);
    }

    // 특정 프로젝트(packageName) 설치 여부를 리턴
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            // A thrown NameNotFoundException signals that the package is missing. Any normal
            // return counts as installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    // path 의 비디오 데이터를 특정 프로젝트(packageName) 에 전달하거나 앱스토어에서 해당 프로젝트를 설치할 수 있는 링크 열기
    private void shareOrOpenStore(String path, String packageName, String message) {
        // path 의 비디오 데이터를 특정 프로젝트(packageName) 에 전달하는 기능을 설치되어 있을 때만 가능
        boolean isInstalled = isPackageInstalled(packageName);
        if (isInstalled) {
            shareVideoToPackage(videoPath, packageName, message);
        } else // 특정 프로젝트(packageName) 설치 유도
        {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            // The market Uri opens the store listing for the package, and NEW_TASK starts it in a
            // task of its own.
            storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            storeIntent.setData(Uri.parse("market://details?id=" + packageName));
            startActivity(storeIntent);
        }
    }


    /**
     * Left empty. Playback is set to loop, so reaching the end of the stream triggers nothing
     * here.
     */
    @Override
    public void onFinished() {
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_share);

        this.analytics = FirebaseAnalytics.getInstance(this);

        context = this;

        AppUtils.setImmersiveMode(this);

        Intent intent = getIntent();

        // Read before initViews, so the listeners and the later surface callback both see the
        // path.
        videoPath = intent.getStringExtra("videoPath");

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops playback and blocks until the thread ends before the activity pauses. Clearing the
        // field lets onResume build a fresh thread.
        if (playbackController != null) {
            playbackController.stopPlayback();
            playbackController.waitForStop();
            playbackController = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.setImmersiveMode(this);

        // Restarts playback only when the surface and player already exist. On first launch,
        // onSurfaceTextureAvailable starts playback instead.
        if (textureView.isAvailable()) {
            if (player != null) {
                if (playbackController == null) {
                    playbackController = new MoviePlayer.PlayerThread(player, this);
                    playbackController.setLooping(true);
                }

                playbackController.startPlayback();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {

        try {
            // Blocks the calling thread for 500 ms before the file is opened. An interrupt only
            // prints a stack trace, and the method carries on.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (st != null) {
            Surface surface = new Surface(st);
            try {
                File sourceFile = new File(videoPath);
                // An unreadable file releases the new surface and closes the screen without
                // creating a player.
                if (!sourceFile.canRead()) {
                    Log.e(TAG, "Unable to play movie file cannot read");
                    surface.release();

                    finish();
                    return;
                }

                // If construction fails with a RuntimeException or an IOException, the surface is
                // released, player is cleared and the activity finishes.
                player = new MoviePlayer(sourceFile, surface, null);
            } catch (RuntimeException re) {
                Log.e(TAG, "Unable to play movie", re);
                surface.release();
                player = null;

                finish();
                return;
            } catch (IOException ioe) {
                Log.e(TAG, "Unable to play movie", ioe);
                surface.release();
                player = null;

                finish();
                return;
            }

            int videoRotation = player.getRotation();
            textureView.setRotation(0.0f);

            int videoWidth, videoHeight;
            // For rotations of 90 or 270 the dimensions are swapped, so a 1920x1080 stream rotated
            // by 90 is fitted as 1080x1920.
            if (videoRotation == 90 || videoRotation == 270) {
                videoWidth = player.getVideoHeight();
                videoHeight = player.getVideoWidth();
            } else {
                videoWidth = player.getVideoWidth();
                videoHeight = player.getVideoHeight();
            }

            adjustVideoTransform(videoWidth, videoHeight, videoRotation);

            // A new looping thread starts here, on the surface's first availability.
            playbackController = new MoviePlayer.PlayerThread(player, this);
            if (playbackController != null) {
                playbackController.setLooping(true);
                playbackController.startPlayback();
            }
        } else {
            Log.e(TAG, "Unable to get getSurfaceTexture");
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // Returning true tells the TextureView it may release the SurfaceTexture after playback
        // has stopped.
        if (playbackController != null) {
            playbackController.stopPlayback();
            playbackController.waitForStop();
            playbackController = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {

    }


    /**
     * Returns false, so no touch event is consumed at the activity level.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return false;
    }
}
