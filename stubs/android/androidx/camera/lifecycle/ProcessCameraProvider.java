/*
 * Stand-in for CameraX (a device the JVM host lacks). Its one back camera looks at the image file
 * named by the system property "scan.camera"; with none set, or one that doesn't decode, binding
 * fails as it does on a device without a camera.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
  /** The system property that names the camera's image file. */
  public static final String IMAGE = "scan.camera";

  private ProcessCameraProvider() {}

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return Futures.immediateFuture(new ProcessCameraProvider());
  }

  public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... cases) {
    String image = System.getProperty(IMAGE);
    Bitmap view = image == null ? null : BitmapFactory.decodeFile(image);
    if (view == null) throw new IllegalArgumentException("No camera");
    for (UseCase useCase : cases) useCase.attach(owner, view);
  }
}
