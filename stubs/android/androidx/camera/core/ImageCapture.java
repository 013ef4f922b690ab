/*
 * Stand-in for CameraX (a device the JVM host lacks): takePicture writes the camera's image at its
 * full size as a JPEG to the requested file on the given executor, or reports onError.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
  public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

  private Bitmap view;

  private ImageCapture() {}

  @Override
  public void attach(LifecycleOwner owner, Bitmap view) {
    this.view = view;
  }

  /**
   * Unlike CameraX, which shoots a new photo on each call, every call here writes the same image
   * given to attach.
   */
  public void takePicture(
      OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
    executor.execute(
        () -> {
          try (FileOutputStream out = new FileOutputStream(options.file)) {
            if (view == null || !view.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
              throw new IOException("Camera not bound");
            }
          } catch (IOException failed) {
            callback.onError(new ImageCaptureException("Could not save the photo", failed));
            return;
          }
          callback.onImageSaved(new OutputFileResults());
        });
  }

  public interface OnImageSavedCallback {
    void onImageSaved(OutputFileResults results);

    void onError(ImageCaptureException exception);
  }

  public static final class OutputFileResults {
    private OutputFileResults() {}
  }

  public static final class OutputFileOptions {
    private final File file;

    private OutputFileOptions(File file) {
      this.file = file;
    }

    public static final class Builder {
      private final File file;

      public Builder(File file) {
        this.file = file;
      }

      public OutputFileOptions build() {
        return new OutputFileOptions(file);
      }
    }
  }

  public static final class Builder {
    /**
     * Ignored here, unlike CameraX, where this and setCaptureMode pick the photo size and the
     * capture mode.
     */
    public Builder setResolutionSelector(ResolutionSelector selector) {
      return this;
    }

    public Builder setCaptureMode(int mode) {
      return this;
    }

    public ImageCapture build() {
      return new ImageCapture();
    }
  }
}
