/*
 * Stand-in for CameraX (a device the JVM host lacks): a use case bound to the stand-in camera,
 * which shows the image file named by the system property ProcessCameraProvider.IMAGE.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.lifecycle.LifecycleOwner;

public abstract class UseCase {
  /** Called by ProcessCameraProvider when the camera, looking at {@code view}, is bound. */
  public abstract void attach(LifecycleOwner owner, Bitmap view);
}
