/* Stand-in for CameraX (a device the JVM host lacks): the preview shows nothing on the host. */
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.lifecycle.LifecycleOwner;

public final class Preview extends UseCase {
  /** Receives the preview's surface requests; the stand-in camera makes none. */
  public interface SurfaceProvider {}

  private Preview() {}

  public void setSurfaceProvider(SurfaceProvider provider) {}

  @Override
  public void attach(LifecycleOwner owner, Bitmap view) {}

  public static final class Builder {
    public Preview build() {
      return new Preview();
    }
  }
}
