/*
 * Runs a camera screen that collects photographed document pages into the app cache and returns
 * their file names to the caller. CameraX delivers preview frames to analyze on one worker thread.
 * There ScanFrames reads each frame and PageGate turns the reading into a state, and the UI thread
 * then updates the outline and hint or calls capture. capture takes a full-resolution photo on the
 * same worker, ScanFrames.finish processes it, and complete records the page on the UI thread. The
 * busy flag blocks analysis and new captures from capture until complete clears it, and pages are
 * deleted in onDestroy unless Done returned them.
 */
package org.syvator.scan.capture;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.syvator.scan.R;
import org.syvator.scan.ScanStyle;
import org.opencv.android.OpenCVLoader;

public final class ScanActivity extends ComponentActivity {
  /**
   * Intent extra keys: LIMIT is read as the maximum page count, and PAGES carries the result list
   * of cache file names.
   */
  public static final String LIMIT = "limit", PAGES = "pages";

  /**
   * One thread runs both frame analysis and post-capture processing, so a capture's finish work
   * never overlaps analysis, and lastFrame is only touched from this thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Bare file names resolved against getCacheDir(), in capture order; read and changed on the UI
   * thread, except for onDestroy cleanup.
   */
  private final ArrayList<String> pages = new ArrayList<>();
  private final PageGate gate = new PageGate();
  private PreviewView preview;
  private Outline overlay;
  private TextView hint;
  private Button manual, done;
  private ImageCapture shutter;
  /**
   * Set on the UI thread in capture, cleared in complete and read by the worker in analyze, which
   * is why it is volatile.
   */
  private volatile boolean busy;
  private long lastFrame;
  private int limit;
  /**
   * Becomes true only when Done hands the list to the caller, so onDestroy keeps files the caller
   * now owns.
   */
  private boolean returning;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // The caller's limit is capped at 60, and a missing extra also gives 60; 100 becomes 60, 5
    // stays 5, and zero or less makes every capture refuse.
    limit = Math.min(60, getIntent().getIntExtra(LIMIT, 60));
    buildView();
    // When OpenCV fails to load, the camera is never requested, so Manual and Done stay disabled.
    if (!OpenCVLoader.initLocal()) {
      hint.setText(R.string.scanner_missing);
      return;
    }
    // Registered during onCreate, before the activity starts, as the Activity Result API requires.
    registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
      if (granted) openCamera();
      else hint.setText(R.string.camera_permission);
    }).launch(Manifest.permission.CAMERA);
  }

  private void buildView() {
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(ScanStyle.DARK.page);
    // Pads the root by the system bars and display cutout so the hint and buttons stay visible
    // edge to edge.
    ViewCompat.setOnApplyWindowInsetsListener(page, (view, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });

    hint = new TextView(this);
    hint.setGravity(Gravity.CENTER);
    hint.setTextSize(17);
    hint.setTextColor(Color.WHITE);
    hint.setPadding(24, 40, 24, 40);
    hint.setText(R.string.align);
    page.addView(hint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    FrameLayout stage = new FrameLayout(this);
    preview = new PreviewView(this);
    preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
    overlay = new Outline(this);
    stage.addView(preview);
    stage.addView(overlay);
    // Zero height with weight 1 gives the camera stage all vertical space left between the hint
    // and the controls.
    page.addView(stage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout controls = new LinearLayout(this);
    controls.setPadding(12, 24, 12, 24);
    action(controls, "Cancel", false).setOnClickListener(view -> finish());
    manual = action(controls, "Manual", false);
    // A null signature marks a manual shot, which finish saves whole, without the movement check
    // or the warp.
    manual.setOnClickListener(view -> capture(null));
    done = action(controls, getString(R.string.done, 0), true);
    done.setOnClickListener(view -> {
      // Set before finish so onDestroy does not delete the pages just returned.
      returning = true;
      setResult(RESULT_OK, new Intent().putStringArrayListExtra(PAGES, pages));
      finish();
    });
    // Manual is enabled once the camera is bound, and Done once a page is saved.
    manual.setEnabled(false);
    done.setEnabled(false);
    page.addView(controls, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    setContentView(page);
  }

  private Button action(LinearLayout row, String label, boolean accent) {
    Button button = ScanStyle.newButton(this);
    ScanStyle.DARK.button(button, accent);
    button.setText(label);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    // A 4 dp margin on each side, converted to pixels.
    params.setMarginStart(Math.round(4 * getResources().getDisplayMetrics().density));
    params.setMarginEnd(params.getMarginStart());
    row.addView(button, params);
    return button;
  }

  private void openCamera() {
    ListenableFuture<ProcessCameraProvider> cameras = ProcessCameraProvider.getInstance(this);
    cameras.addListener(() -> {
      // The provider future can complete after the user has left, and binding then would be
      // pointless.
      if (isFinishing() || isDestroyed()) return;
      try {
        Preview view = new Preview.Builder().build();
        view.setSurfaceProvider(preview.getSurfaceProvider());
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so each reading is
        // recent.
        ImageAnalysis analysis = new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        analysis.setAnalyzer(worker, this::analyze);
        // Asks for a capture size near 3264x2448, falling back to the closest smaller size, then a
        // larger one.
        ResolutionSelector highResolution = new ResolutionSelector.Builder()
            .setResolutionStrategy(new ResolutionStrategy(new Size(3264, 2448), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER))
            .build();
        shutter = new ImageCapture.Builder()
            .setResolutionSelector(highResolution)
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build();
        // Binding to this activity's lifecycle lets CameraX start and stop the camera with it.
        cameras.get().bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, view, analysis, shutter);
        manual.setEnabled(true);
      } catch (Exception failed) {
        hint.setText(R.string.camera_missing);
      }
    }, ContextCompat.getMainExecutor(this));
  }

  private void analyze(ImageProxy input) {
    try {
      long now = SystemClock.elapsedRealtime();
      // Skips frames during a capture and throttles to one frame per 130 ms; frames at 0, 100 and
      // 140 ms give processed, skipped, processed. The early return still closes the frame in
      // finally.
      if (busy || now - lastFrame < 130) return;
      lastFrame = now;
      // At 90 or 270 degrees width and height swap to match the upright image the detector saw; a
      // 640x480 frame gives 480x640 for the overlay.
      boolean rotated = input.getImageInfo().getRotationDegrees() % 180 != 0;
      int displayWidth = rotated ? input.getHeight() : input.getWidth();
      int displayHeight = rotated ? input.getWidth() : input.getHeight();
      DocumentDetector.Reading reading = ScanFrames.preview(input);
      PageGate.State state = gate.observe(now, reading.corners, reading.signature, reading.sharp);
      runOnUiThread(() -> {
        // Checked again on the UI thread because a capture or the limit may have been reached
        // after this frame was posted.
        if (busy || isFinishing() || isDestroyed() || pages.size() >= limit) return;
        overlay.show(reading.corners, displayWidth, displayHeight, reading.sharp);
        switch (state) {
          case FIND_PAGE:
            hint.setText(R.string.edges);
            break;
          case FOCUS:
            hint.setText(R.string.focus);
            break;
          case STEADY:
            hint.setText(R.string.hold);
            break;
          case FLIP:
            hint.setText(R.string.flip);
            break;
          case CAPTURE:
            // Passes the preview signature so finish can compare the full-resolution photo with
            // it.
            capture(reading.signature);
            break;
        }
      });
    } catch (RuntimeException failed) {
      // Any failure in reading the frame resets the gate so page tracking starts over.
      gate.reset();
      runOnUiThread(() -> hint.setText(R.string.fallback));
    } finally {
      // Closing the frame releases its buffer; CameraX delivers no further frames until it is
      // closed.
      input.close();
    }
  }

  private void capture(byte[] matchSignature) {
    // The RESUMED check stops a shot from starting when the activity is not in the foreground.
    if (busy || pages.size() >= limit || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
      return;
    busy = true;
    // Resetting the gate here keeps auto capture from firing again on the same steady page.
    gate.reset();
    manual.setEnabled(false);
    done.setEnabled(false);
    hint.setText(R.string.saving);
    String name = UUID.randomUUID().toString();
    // Both files share a random name: the camera writes the raw JPEG, and only the processed
    // output is kept as a page.
    File raw = new File(getCacheDir(), name + ".raw.jpg");
    File output = new File(getCacheDir(), name + ".jpg");
    shutter.takePicture(new ImageCapture.OutputFileOptions.Builder(raw).build(), worker,
        new ImageCapture.OnImageSavedCallback() {
          @Override
          public void onImageSaved(ImageCapture.OutputFileResults result) {
            try {
              byte[] captured = ScanFrames.finish(raw, output, matchSignature);
              // Auto captures record the preview signature; manual ones record the full-resolution
              // signature returned by finish.
              gate.saved(matchSignature != null ? matchSignature : captured);
              runOnUiThread(() -> complete(output));
            } catch (IOException | RuntimeException failed) {
              // Deletes any partly written output so a failed page leaves no file behind.
              discard(output);
              failed();
            } finally {
              discard(raw);
            }
          }

          @Override
          public void onError(ImageCaptureException failure) {
            discard(raw);
            failed();
          }
        });
  }

  /**
   * Called on the worker thread; resets the gate and reports a null result on the UI thread.
   */
  private void failed() {
    gate.reset();
    runOnUiThread(() -> complete(null));
  }

  private void complete(File result) {
    // A page arriving while the activity is going away is never added to pages, so it is deleted
    // here, beyond the reach of onDestroy's cleanup.
    if (isDestroyed() || isFinishing()) {
      if (result != null) discard(result);
      return;
    }
    if (result != null) {
      done.setEnabled(true);
      pages.add(result.getName());
      done.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      hint.setText(pages.size() == limit ? R.string.limit : R.string.saved);
    } else {
      hint.setText(R.string.failed);
    }
    done.setText(getString(R.string.done, pages.size()));
    done.setEnabled(!pages.isEmpty());
    manual.setEnabled(pages.size() < limit);
    // Cleared last, after the buttons are updated, which reopens analysis and capture.
    busy = false;
  }

  private static void discard(File file) {
    // If deleting fails now, the file is scheduled for deletion when the VM exits.
    if (file.exists() && !file.delete()) file.deleteOnExit();
  }

  @Override
  protected void onDestroy() {
    // Leaving any way other than Done, such as Cancel or back, deletes every saved page.
    if (!returning)
      for (String page : pages) discard(new File(getCacheDir(), page));
    super.onDestroy();
    // shutdown lets queued worker tasks run to the end but accepts no new ones.
    worker.shutdown();
  }
}
