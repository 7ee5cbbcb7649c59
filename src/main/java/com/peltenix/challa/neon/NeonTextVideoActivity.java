/*
 * Builds the editor around one clip and one template at a time. onCreate reads the intent extras
 * and the clip's metadata and wires the views. loadTemplate then inflates the overlay into
 * templateFrame and its editors into editorLayout. Every keystroke and symbol pick runs
 * applyEdits, which writes the editors back and rebuilds the overlay while keeping scale, colour
 * and intensity. Saving arrives as an ExportChoice on the default EventBus: export renders overlay
 * frames to PNGs on an IO thread, compose runs FFmpeg over them, and endExport cleans up and
 * resumes playback.
 */
package com.peltenix.challa.neon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.adapter.ColorPickerAdapter;
import com.peltenix.challa.neon.adapter.SymbolAdapter;
import com.peltenix.challa.neon.adapter.TemplateAdapter;
import com.peltenix.challa.neon.export.model.ExportChoice;
import com.peltenix.challa.neon.filter.TemplateStore;
import com.peltenix.challa.neon.fonts.FontDownloader;
import com.peltenix.challa.neon.fonts.FontManager;
import com.peltenix.challa.neon.layout.EditableTemplate;
import com.peltenix.challa.neon.layout.TemplateDownloader;
import com.peltenix.challa.neon.util.AppUtils;
import com.peltenix.challa.neon.util.Logger;
import com.peltenix.challa.neon.view.SaveOptionsSheet;
import com.peltenix.challa.neon.view.TemplateScalingFrame;
import com.peltenix.challa.neon.view.VideoFrame;
import com.peltenix.challa.neon.view.base.AnimatedDragLayout;
import com.peltenix.challa.neon.view.base.CircularLoadingDialog;
import com.peltenix.challa.neon.view.base.LimitedEditText;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The editor. Plays the clip at videoPath with a template over it, lets the user edit the
 * template's texts and symbols, its neon intensity, and pick its colours or another template. It
 * saves the clip with the template's animated overlay drawn in as a video (then opens
 * PreviewShareActivity with it) or a GIF, or the moment shown as a photo, into the phone's
 * shared folders.
 */
public class NeonTextVideoActivity extends AppCompatActivity implements FontDownloader.DownloadCallback, EditableTemplate.FocusCallback {

    /**
     * Frames per second of the rendered overlay; the clips made before the editor are 30 fps.
     */
    private static final int FRAME_RATE = 30;
    /**
     * One cycle of the template animations (NeonTextView2's animators run 5000 ms).
     */
    private static final long IMAGE_CLIP_DURATION_MS = 5000;

    /**
     * File path of the clip, used for reading metadata and as FFmpeg's first input; videoUri is
     * parsed separately for VideoView playback.
     */
    private String videoPath;
    private String videoUri;
    /**
     * "image" for a still made into a half-second clip, "video" otherwise.
     */
    private String contentType;
    /**
     * Id of the template shown. It changes only when a pick passes the lock test, so a locked pick
     * can restore the list's selection to it.
     */
    private String templateName;

    /**
     * Displayed size in pixels, already swapped for a 90 or 270 rotation. Both stay 0 when
     * metadata can't be read, which leaves the video frame at its layout size.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Clip length in ms. It is 0 when unknown, which makes a video or GIF export render no frames
     * and end at once.
     */
    private long videoDuration = 0;

    private FrameLayout videoBackground;
    private VideoFrame videoFrame;
    private VideoView videoView;
    private AnimatedDragLayout dragLayout;
    private TemplateScalingFrame templateFrame;
    private FrameLayout editorLayout;
    private RecyclerView templateListView;
    private RecyclerView colorListView;
    private RecyclerView symbolListView;
    private SeekBar intensityBar;

    private EditableTemplate template;
    private TemplateAdapter templateAdapter;
    private ColorPickerAdapter colorAdapter;
    private SymbolAdapter symbolAdapter;
    /**
     * The colour slot the user picked, or -1 while the template keeps its own colours.
     */
    private int colorIndex = -1;

    private CircularLoadingDialog progressDialog;
    /**
     * The running overlay render, disposed in onDestroy so its result is never delivered to a
     * destroyed activity.
     */
    private Disposable renderTask;
    /**
     * Time of the last accepted save tap, on the elapsedRealtime clock.
     */
    private long lastClickTime = 0;

    /**
     * Attached to every LimitedEditText the template builds, so each keystroke rebuilds the
     * overlay through applyEdits.
     */
    private final TextWatcher editWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            applyEdits();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neon_text_video);
        AppUtils.setImmersiveMode(this);

        Intent intent = getIntent();
        videoPath = intent.getStringExtra("videoPath");
        videoUri = intent.getStringExtra("videoUri");
        contentType = intent.getStringExtra("contentType");
        templateName = intent.getStringExtra("template");
        // No template chosen: start with the first free one.
        if (templateName == null || templateName.isEmpty() || templateName.equals("tpl_none")) {
            templateName = firstFreeTemplate();
        }

        // Runs before initViews so fitVideoFrame, triggered by the first real layout, already has
        // the clip's size.
        readVideoInfo();

        progressDialog = new CircularLoadingDialog(this);

        // Views and the template adapter must exist before loadTemplate uses dragLayout,
        // templateFrame and intensityBar, and before the adapter is told which row is selected.
        initViews();
        loadTemplate(templateName);
        templateAdapter.setSelectedTemplate(templateName);
    }

    private void initViews() {
        videoBackground = (FrameLayout) findViewById(R.id.neon_text_video_background);
        videoFrame = (VideoFrame) findViewById(R.id.neon_text_video_layout);
        videoView = (VideoView) findViewById(R.id.video_view);
        dragLayout = (AnimatedDragLayout) findViewById(R.id.neon_animation_layout);
        templateFrame = (TemplateScalingFrame) findViewById(R.id.template_layout);
        editorLayout = (FrameLayout) findViewById(R.id.neon_edit_layout);

        // The video frame takes the clip's shape, so the overlay drawn over it matches the clip.
        videoBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself after the first layout with a non-zero size, so the
                // frame is fitted once; a zero-size pass keeps it waiting.
                if (videoBackground.getWidth() > 0 && videoBackground.getHeight() > 0) {
                    videoBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    fitVideoFrame();
                }
            }
        });

        // The preview loops; an export pauses it and endExport starts it again.
        videoView.setOnPreparedListener(mediaPlayer -> mediaPlayer.setLooping(true));
        videoView.setVideoURI(Uri.parse(videoUri));
        videoView.start();

        findViewById(R.id.button_back).setOnClickListener(view -> onBackPressed());

        findViewById(R.id.edit_navi_confirm_button).setOnClickListener(view -> {
            // Taps within 1000 ms of the last accepted one are dropped; taps at 5000 and 5600 ms
            // open a single sheet.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            new SaveOptionsSheet().show(getSupportFragmentManager(), "save_options");
        });

        templateListView = (RecyclerView) findViewById(R.id.template_listview);
        templateListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        templateAdapter = new TemplateAdapter(this);
        templateAdapter.setSelectListener(new TemplateAdapter.OnTemplateSelectedListener() {
            @Override
            public void onTemplateSelected(int orgSelected, int newSelected, String templateId) {
                // Same lock test as the row's lock icon: a locked template opens the
                // subscription screen and the selection goes back to the current template.
                if (TemplateStore.getLockDrawable(templateId) != 0 && !TemplateStore.hasAnyPurchase() && !TemplateStore.isDefaultAdmobState(NeonTextVideoActivity.this, templateId)) {
                    templateAdapter.setSelectedTemplate(templateName);
                    Intent intent = new Intent(NeonTextVideoActivity.this, InAppSubscribeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    return;
                }
                // Set before loading so a later locked pick reverts the list to this template.
                templateName = templateId;
                loadTemplate(templateId);
            }

            @Override
            public void onTemplateClicked(int orgSelected, int newSelected, String templateId) {
            }
        });
        templateListView.setAdapter(templateAdapter);

        colorListView = (RecyclerView) findViewById(R.id.colors_listview);
        colorListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        symbolListView = (RecyclerView) findViewById(R.id.symbol_listview);
        symbolListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        intensityBar = (SeekBar) findViewById(R.id.neon_intensity_seekbar);
        intensityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires when loadTemplate calls setProgress, which pushes the template's own
                // intensity straight back into it.
                template.updateNeonIntensity(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Width, height (as shown, after rotation) and duration of the clip.
     */
    private void readVideoInfo() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // A missing key makes the parse throw; the catch logs it and any value not yet
            // assigned stays 0.
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A clip stored as 1920x1080 with rotation 90 gives videoWidth 1080 and videoHeight
            // 1920.
            boolean rotated = "90".equals(rotation) || "270".equals(rotation);
            videoWidth = rotated ? height : width;
            videoHeight = rotated ? width : height;
            videoDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            Logger.logException("video info error " + videoPath, e);
        } finally {
            try {
                // In finally, so the retriever is released whether reading succeeded or not.
                retriever.release();
            } catch (IOException e) {
                Logger.logException("video info release error", e);
            }
        }
    }

    /**
     * Fits the video frame inside its area with the clip's aspect ratio, centred. Without a known
     * size the frame fills the area.
     */
    private void fitVideoFrame() {
        if (videoWidth <= 0 || videoHeight <= 0) return;
        // The smaller ratio makes the frame fit both ways: an area of 1080x1500 and a clip of
        // 1920x1080 give min(0.5625, 1.389) = 0.5625, a 1080x607 frame.
        float scale = Math.min((float) videoBackground.getWidth() / videoWidth, (float) videoBackground.getHeight() / videoHeight);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
        params.width = (int) (videoWidth * scale);
        params.height = (int) (videoHeight * scale);
        videoFrame.setLayoutParams(params);
    }

    /**
     * The first FREE template of the list, or "tpl_none" when there is none.
     */
    private String firstFreeTemplate() {
        // Walks templates in list order, so the lowest-indexed FREE one wins.
        for (int i = 0; i < TemplateStore.templateCount(); i++) {
            String templateId = TemplateStore.getTemplateId(i);
            if (TemplateStore.getCategory(templateId) == TemplateStore.TemplateCategory.FREE) {
                return templateId;
            }
        }
        return "tpl_none";
    }

    /**
     * Replaces the overlay, the editors and the colour list with those of the named template.
     */
    private void loadTemplate(String templateId) {
        // A template that ships in the assets is copied to its local file before the first load.
        String language = AppUtils.getAppLanguage(this);
        // Only the last path segment names the file; "neon/tpl_3" gives "tpl_3".
        String[] paths = templateId.split("/");
        String fileName = paths[paths.length - 1];
        // An existing local file is never overwritten, and nothing is copied for a template that
        // is absent from the assets.
        if (!new File(TemplateDownloader.getTemplatePath(this, language, fileName)).exists()
                && TemplateDownloader.isTemplateCached(this, language, fileName)) {
            TemplateDownloader.copyFromAssets(this, language, fileName);
        }

        // The old template's animations and views go first, so nothing of it keeps running under
        // the new one.
        dragLayout.cancelAnimations();
        dragLayout.clearAnimation();
        templateFrame.removeAllViews();
        editorLayout.removeAllViews();
        symbolListView.setVisibility(View.GONE);
        // Reset so the new template starts with its own colours until the user picks one.
        colorIndex = -1;

        template = TemplateStore.newTemplateHolder(templateId);
        // A failed load is only logged; the editors, intensity and colour list are still built
        // from the holder.
        if (!template.loadCurrentTemplate(this, templateFrame, dragLayout)) {
            Logger.log("template load failed " + templateId);
        }
        intensityBar.setProgress(template.getNeonIntensity());
        template.buildEditors(this, editorLayout);
        template.setListener(this);
        // Only LimitedEditText editors get the watcher; other views in editorLayout never trigger
        // a rebuild.
        for (View view : EditableTemplate.collectViews(editorLayout)) {
            if (view instanceof LimitedEditText) {
                ((LimitedEditText) view).addTextChangedListener(editWatcher);
            }
        }
        dragLayout.startAnimations();

        // A new colour adapter for each template, sized by its symbol count and preselected to its
        // own colour index. Picks are remembered in colorIndex so applyEdits can apply them again
        // after a rebuild.
        colorAdapter = new ColorPickerAdapter(this, template.getSymbolCount());
        colorAdapter.setSelectedPosition(template.getColorIndex());
        colorAdapter.setSelectListener((orgSelected, newSelected) -> {
            colorIndex = newSelected;
            template.applyColorIndex(newSelected);
        });
        colorListView.setAdapter(colorAdapter);
    }

    /**
     * Writes the editors into the template and inflates it again, keeping the user's scale,
     * colour and neon intensity.
     */
    private void applyEdits() {
        template.saveEditables(this, editorLayout);

        // Read before the views are removed, since the rebuilt overlay gets this scale back only
        // through setScale below.
        float scale = templateFrame.getScaleX();
        dragLayout.cancelAnimations();
        templateFrame.removeAllViews();
        template.reloadTemplate(this, templateFrame, dragLayout);
        templateFrame.setScale(scale);
        // -1 means no pick, so the reloaded template keeps its own colours.
        if (colorIndex >= 0) {
            template.applyColorIndex(colorIndex);
        }
        // The bar holds the current intensity, including the user's changes, so it is the source
        // for the rebuilt overlay.
        template.updateNeonIntensity(intensityBar.getProgress());
        dragLayout.startAnimations();

        // saveEditables clears the focused editor's tag, which a symbol pick needs: focus it again.
        View focused = editorLayout.findFocus();
        if (focused != null) {
            template.onFocusChange(focused, true);
        }
    }

    @Override
    public void onSymbolFocus() {
        // A new adapter each time a symbol editor gains focus, built from the template's font and
        // symbols and preselected to the focused symbol.
        symbolAdapter = new SymbolAdapter(this, template.getFontRef(), template.getSymbols());
        symbolAdapter.setSelectedPosition(template.getFocusedSymbolIndex());
        symbolAdapter.setSelectListener(position -> {
            // The pick is written into the focused editor first, then applyEdits rebuilds the
            // overlay with it.
            template.selectSymbol(position, editorLayout);
            applyEdits();
        });
        symbolListView.setAdapter(symbolAdapter);
        symbolListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTextFocus() {
        // Text editors need no symbol list.
        symbolListView.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExportChoice(ExportChoice choice) {
        // Cancel is ignored. Choices are delivered only between onStart and onStop, while the
        // activity is registered.
        if (choice.getOption() != ExportChoice.ExportOption.Editor_Export_Cancel) {
            export(choice.getOption());
        }
    }

    /**
     * Renders the overlay frame by frame off the UI thread, then composes it over the clip: the
     * whole clip for a video or a GIF, the moment shown for a photo.
     */
    void export(final ExportChoice.ExportOption option) {
        final boolean photo = option == ExportChoice.ExportOption.Editor_Export_Photo;
        // Only a photo starts mid-clip: playback at 2500 ms gives 2,500,000 µs, which compose
        // passes to FFmpeg as "2.500".
        final long startUs = photo ? videoView.getCurrentPosition() * 1000L : 0;
        template.hideKeyboard(this, editorLayout);
        // Playback and animations stay stopped while frames render; endExport restarts both
        // whatever the outcome.
        videoView.pause();
        dragLayout.pauseAnimations();
        progressDialog.show();

        // One cache folder, emptied before rendering and again after composing.
        final File frameDir = new File(getCacheDir(), "frames");
        // Frames are rendered at the drag layout's on-screen size; FFmpeg later scales them to the
        // clip.
        final int width = dragLayout.getViewWidth();
        final int height = dragLayout.getViewHeight();
        // A still makes a half-second clip, which is looped under one animation cycle.
        final long duration = "image".equals(contentType) ? IMAGE_CLIP_DURATION_MS : videoDuration;
        // Whole frames at 30 fps: a 12000 ms clip gives 12000 * 30 / 1000 = 360 frames, a still
        // 150, a photo 1. The product is a long, so long clips don't overflow before the division.
        final int frameCount = photo ? 1 : (int) (duration * FRAME_RATE / 1000);

        // renderOverlay runs on an IO thread and its result comes back on the main thread, where
        // compose starts FFmpeg or endExport tidies up.
        renderTask = Observable.fromCallable(() -> renderOverlay(frameDir, width, height, startUs, frameCount))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rendered -> {
                    if (rendered) {
                        compose(option, frameDir, startUs);
                    } else {
                        endExport(frameDir);
                    }
                });
    }

    /**
     * Draws the drag layout at each frame's time from startUs into frame_00000.png,
     * frame_00001.png ... in frameDir. Runs off the UI thread, as renderFrame waits for the UI
     * thread to seek the animators.
     */
    private boolean renderOverlay(File frameDir, int width, int height, long startUs, int frameCount) {
        try {
            // Old frames are cleared first, or the numbered sequence would pick up leftovers past
            // frameCount from a longer earlier export.
            deleteFrames(frameDir);
            frameDir.mkdirs();
            // One bitmap and canvas are reused for every frame.
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            for (int index = 0; index < frameCount; index++) {
                // Cleared to transparent so only the overlay is opaque and the clip shows through
                // it in compose.
                frame.eraseColor(Color.TRANSPARENT);
                // save and restore keep any canvas transform renderFrame applies from carrying
                // into the next frame.
                canvas.save();
                // Frame times step by 1000000 / 30 µs: index 1 is at startUs + 33333, index 30 at
                // startUs + 1000000.
                dragLayout.renderFrame(canvas, startUs + index * 1000000L / FRAME_RATE);
                canvas.restore();
                // Five-digit names match the frame_%05d.png pattern compose gives FFmpeg;
                // Locale.US keeps the digits ASCII.
                File file = new File(frameDir, String.format(Locale.US, "frame_%05d.png", index));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            frame.recycle();
            // Zero frames counts as failure, so a clip of unknown length ends the export without
            // running FFmpeg.
            return frameCount > 0;
        } catch (Exception e) {
            Logger.logException("render overlay error", e);
            return false;
        }
    }

    /**
     * Lays the frames over the clip, scaled to its size: a video encoded with libx264 into the
     * shared Movies folder, or a GIF or a photo (the frame at startUs) into the shared Pictures
     * folder, where the media scanner shows it in the gallery.
     */
    private void compose(final ExportChoice.ExportOption option, final File frameDir, long startUs) {
        final boolean video = option == ExportChoice.ExportOption.Editor_Export_Video;
        boolean gif = option == ExportChoice.ExportOption.Editor_Export_GIF;
        // Videos go to the shared Movies folder and GIFs and photos to Pictures, each named by the
        // current time in ms.
        File dir = Environment.getExternalStoragePublicDirectory(video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        final String outputPath = new File(dir, "neon_" + System.currentTimeMillis() + (video ? ".mp4" : gif ? ".gif" : ".png")).getAbsolutePath();
        String frames = frameDir.getAbsolutePath() + "/frame_%05d.png";
        // Input 0 is the clip and input 1 the frame sequence. scale2ref resizes the frames to the
        // clip's size, overlay lays them at the top-left corner, and shortest=1 ends the output
        // when either input runs out.
        String filter = "[1:v][0:v]scale2ref[overlay][video];[video][overlay]overlay=0:0:shortest=1";
        if (gif) {
            // A palette of the GIF's own colours keeps the neon colours.
            filter += ",split[a][b];[a]palettegen[p];[b][p]paletteuse";
        }
        List<String> command = new ArrayList<>();
        // A still's half-second clip is looped under the whole overlay.
        if ("image".equals(contentType)) {
            Collections.addAll(command, "-stream_loop", "-1");
        }
        // -ss before -i seeks the clip input; for a video or GIF startUs is 0, giving "0.000".
        // -framerate 30 reads the PNGs at the spacing renderOverlay used.
        Collections.addAll(command, "-ss", String.format(Locale.US, "%.3f", startUs / 1000000.0), "-i", videoPath,
                "-framerate", String.valueOf(FRAME_RATE), "-i", frames, "-filter_complex", filter);
        if (video) {
            // yuv420p keeps the H.264 file playable by common players. Audio is copied unchanged
            // except for a still's clip.
            Collections.addAll(command, "-c:v", "libx264", "-pix_fmt", "yuv420p");
            if (!"image".equals(contentType)) {
                Collections.addAll(command, "-c:a", "copy");
            }
        } else if (!gif) {
            // A photo keeps only the first composed frame.
            Collections.addAll(command, "-frames:v", "1");
        }
        Collections.addAll(command, "-shortest", outputPath, "-y");

        FFmpeg.getInstance(this).execute(command.toArray(new String[0]), new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String s) {
                // Scanning registers the new file with the media store for video, GIF and photo
                // alike.
                MediaScannerConnection.scanFile(NeonTextVideoActivity.this, new String[]{outputPath}, null, null);
                // A GIF or photo only shows a toast; a video opens the share screen with its path.
                if (!video) {
                    Toast.makeText(NeonTextVideoActivity.this, R.string.msg_saved, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(NeonTextVideoActivity.this, PreviewShareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("videoPath", outputPath);
                startActivity(intent);
                NeonTextVideoActivity.this.overridePendingTransition(R.animator.anim_fade_in, R.animator.anim_fade_out);
            }

            @Override
            public void onFailure(String s) {
                Logger.log("export failure : " + s);
            }

            @Override
            public void onFinish() {
                // Runs after success and after failure, so the frames are always removed and the
                // preview resumes.
                endExport(frameDir);
            }
        });
    }

    private void endExport(File frameDir) {
        deleteFrames(frameDir);
        // Dismissed only while it is showing.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        dragLayout.startAnimations();
        videoView.start();
    }

    private void deleteFrames(File frameDir) {
        // listFiles gives null when the folder doesn't exist yet, as on the first export; then
        // nothing is deleted.
        File[] files = frameDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Override
    public void onDownloadCompleted(String path) {
        // Both outcomes hand the path to FontManager.removeDownloading and differ only in the log
        // line.
        FontManager.removeDownloading(path);
        Logger.log("font downloaded " + path);
    }

    @Override
    public void onDownloadFailed(String path) {
        FontManager.removeDownloading(path);
        Logger.log("font download failed " + path);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so export choices are handled only while the activity is
        // visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, mirroring the registration after super.onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode is applied again on every resume, as other screens or system bars may
        // have changed it.
        AppUtils.setImmersiveMode(this);
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // null until the first export.
        if (renderTask != null) {
            renderTask.dispose();
        }
        dragLayout.cancelAnimations();
        // Releases the player; onPause had only paused it.
        videoView.stopPlayback();
    }
}
