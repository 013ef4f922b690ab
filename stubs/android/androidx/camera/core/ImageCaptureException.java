/* Stand-in for CameraX (a device the JVM host lacks): a photo that could not be taken. */
package androidx.camera.core;

public final class ImageCaptureException extends Exception {
  public ImageCaptureException(String message, Throwable cause) {
    super(message, cause);
  }
}
