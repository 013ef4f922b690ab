/* Stand-in for CameraX (a device the JVM host lacks): names the camera to bind. */
package androidx.camera.core;

public final class CameraSelector {
  public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

  private CameraSelector() {}
}
