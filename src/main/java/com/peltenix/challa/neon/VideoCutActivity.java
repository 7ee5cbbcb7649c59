/*
 * Hosts a video trimmer for a file path and passes the trimmed result to NeonTextVideoActivity.
 * start() launches it with the path under "video-file-path" and request code 1. onCreate binds the
 * layout, loads that path as a Uri and registers this activity as the TrimListener. The trim
 * callbacks drive a loading dialog that is shown on start and dismissed on finish or cancel. On
 * finish the editor opens with temp.mp4 in the work directory and this screen closes.
 */
package com.peltenix.challa.neon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.peltenix.challa.challa_neon_iap.R;
import com.peltenix.challa.neon.trimmer.ui.VideoTrimmerBinding;
import com.peltenix.challa.neon.util.FileUtil;
import com.peltenix.challa.neon.util.NetworkUtil;
import com.peltenix.challa.neon.videotrim.TrimListener;
import com.peltenix.challa.neon.view.base.CircularLoadingDialog;

import java.net.URI;

public class VideoCutActivity extends AppCompatActivity implements TrimListener {

  /**
   * Empty hook run by setUp right after initBinding; a subclass can override it to add setup.
   */
  protected void onSetupComplete() {
  }

  private VideoTrimmerBinding binding;
  private CircularLoadingDialog progressDialog;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Setup failures are printed and swallowed, so the activity stays open without a loaded video.
    try {
      setUp();
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    NetworkUtil.checkNetwork(this);

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    binding.trimmerView.release();
  }

  @Override
  public void onPause() {
    super.onPause();
    binding.trimmerView.pause();
    binding.trimmerView.setRestoreState(true);
  }

  public static void start(AppCompatActivity context, String path) {
    // A null or empty path starts nothing.
    if (!TextUtils.isEmpty(path)) {
      Bundle bundle = new Bundle();
      bundle.putString("video-file-path", path);
      Intent intent = new Intent(context, VideoCutActivity.class);
      intent.putExtras(bundle);
      context.startActivityForResult(intent, 1);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  private void setUp() {
    initBinding();
    onSetupComplete();
  }

  public void initBinding() {
    binding = DataBindingUtil.setContentView(this, R.layout.activity_video_cut);

    Bundle bundle = getIntent().getExtras();
    // With no extras the path stays empty and an empty Uri is loaded.
    String path = "";
    if (bundle != null) {
      path = bundle.getString("video-file-path");
    }
    if (binding.trimmerView != null) {
      binding.trimmerView.setOnTrimVideoListener(this);
      binding.trimmerView.loadVideo(Uri.parse(path));
    }
  }

  /**
   * Called when trimming has finished; opens the editor with the trimmed temp file.
   *
   * @param path - path reported by the trimmer
   */
  @Override
  public void onTrimFinished(final String path) {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    // The editor receives the fixed temp.mp4 under the work directory, not the path argument.
    Intent intent = new Intent(getApplicationContext(), NeonTextVideoActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    intent.putExtra("videoPath", FileUtil.getWorkDirectory() + "/temp.mp4");
    // "videoUri" carries the same path, passed through java.net.URI and back to a string.
    intent.putExtra("videoUri", URI.create(FileUtil.getWorkDirectory() + "/temp.mp4").toString());
    intent.putExtra("contentType", "video");
    startActivity(intent);
    // Finishing removes the trimmer from the back stack, so going back from the editor skips it.
    finish();
  }

  /**
   * Called when trimming is cancelled; releases the trimmer and closes the screen.
   */
  @Override
  public void onTrimCancelled() {
    binding.trimmerView.release();
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    finish();
  }

  /**
   * Called when trimming starts; shows the progress dialog.
   */
  @Override
  public void onTrimStarted() {
    // The dialog is created on first use and reused for later trims.
    if (progressDialog == null) {
      progressDialog = new CircularLoadingDialog(this);
    }
    progressDialog.show();
  }
}
