/* Stand-in for CameraX (a device the JVM host lacks): an empty view where the preview would be. */
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public final class PreviewView extends FrameLayout {
  public enum ImplementationMode { COMPATIBLE }

  public enum ScaleType { FIT_CENTER }

  private final Preview.SurfaceProvider surfaces = new Preview.SurfaceProvider() {};

  public PreviewView(Context context) {
    super(context);
  }

  public void setImplementationMode(ImplementationMode mode) {}

  public void setScaleType(ScaleType type) {}

  public Preview.SurfaceProvider getSurfaceProvider() {
    return surfaces;
  }
}
