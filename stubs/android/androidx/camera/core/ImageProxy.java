/*
 * Stand-in for CameraX (a device the JVM host lacks): one camera frame in YUV_420_888 layout, of
 * which only the luminance plane, plane 0, is filled.
 */
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
  int getWidth();

  int getHeight();

  ImageInfo getImageInfo();

  PlaneProxy[] getPlanes();

  @Override
  void close();

  interface ImageInfo {
    int getRotationDegrees();
  }

  interface PlaneProxy {
    ByteBuffer getBuffer();

    int getRowStride();
  }
}
