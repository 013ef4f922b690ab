/*
 * Converts camera frames to grayscale OpenCV images for detection and turns saved photos into the
 * final page JPEGs. preview copies the first plane row by row, turns it upright and hands it to
 * DocumentDetector.inspect. finish reloads the saved photo, detects on a gray copy, and, given an
 * expected signature, rejects a blurred or moved shot before warping it to the page corners. Each
 * method releases its Mats in finally.
 */
package org.syvator.scan.capture;

import androidx.camera.core.ImageProxy;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** Converts CameraX buffers to OpenCV and performs the full-resolution save work. */
final class ScanFrames {
  static DocumentDetector.Reading preview(ImageProxy frame) {
    ImageProxy.PlaneProxy plane = frame.getPlanes()[0];
    // duplicate gives an independent position, so moving it leaves the camera's buffer as it was.
    ByteBuffer pixels = plane.getBuffer().duplicate();
    Mat gray = new Mat(frame.getHeight(), frame.getWidth(), CvType.CV_8UC1);
    try {
      // Copies exactly width bytes per row, skipping row-stride padding; width 640 with stride 768
      // drops 128 bytes per row.
      byte[] row = new byte[frame.getWidth()];
      int origin = pixels.position();
      for (int y = 0; y < frame.getHeight(); y++) {
        pixels.position(origin + y * plane.getRowStride());
        pixels.get(row);
        gray.put(y, 0, row);
      }
      int rotation = frame.getImageInfo().getRotationDegrees();
      // A rotation of 0 leaves the image as read.
      if (rotation == 90) Core.rotate(gray, gray, Core.ROTATE_90_CLOCKWISE);
      else if (rotation == 180) Core.rotate(gray, gray, Core.ROTATE_180);
      else if (rotation == 270) Core.rotate(gray, gray, Core.ROTATE_90_COUNTERCLOCKWISE);
      return DocumentDetector.inspect(gray);
    } finally {
      gray.release();
    }
  }

  /**
   * Detects at full resolution, rejects a moved/blurred photograph, and, when a signature is
   * expected, performs the perspective warp just before saving.
   */
  static byte[] finish(File raw, File output, byte[] expected) throws IOException {
    Mat oriented = Imgcodecs.imread(raw.getPath(), Imgcodecs.IMREAD_COLOR);
    Mat full = new Mat();
    MatOfInt jpeg = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 94);
    Mat page = null;
    try {
      // imread returns an empty Mat when the file cannot be read or decoded.
      if (oriented.empty()) throw new IOException("No image");
      Imgproc.cvtColor(oriented, full, Imgproc.COLOR_BGR2GRAY);
      DocumentDetector.Reading reading = DocumentDetector.inspect(full);
      // Frees the full-resolution gray copy before the warp; the second release in finally does no
      // harm.
      full.release();
      // Rejects an auto shot that is blurred or whose signature differs from the preview by more
      // than 0.55.
      if (expected != null && (!reading.sharp || PageGate.difference(expected, reading.signature) > .55))
        throw new IOException("Page moved");
      // Manual shots, with no expected signature, are saved uncropped.
      if (expected != null) page = DocumentDetector.rectify(oriented, reading.corners);
      if (!Imgcodecs.imwrite(output.getPath(), page != null ? page : oriented, jpeg))
        throw new IOException("Could not save scan");
      return reading.signature;
    } finally {
      if (page != null) page.release();
      jpeg.release();
      oriented.release();
      full.release();
    }
  }
}
