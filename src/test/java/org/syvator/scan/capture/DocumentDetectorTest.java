/*
 * Tests DocumentDetector.inspect on a synthetic page: it finds the page corners in order and tells
 * a sharp frame from a blurred or blank one. It also tests ScanFrames.finish, which crops an
 * automatic shot to the page only when the preview signature matches and otherwise keeps the whole
 * frame or refuses. The frames are 640x480 single-channel images, and corners are reported as
 * fractions of the width and height.
 */
package org.syvator.scan.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** Runs in Robolectric's sandbox, as ScanActivityTest does, so OpenCV's natives load once. */
@RunWith(RobolectricTestRunner.class)
public class DocumentDetectorTest {
  @Before
  public void load() {
    // The OpenCV natives must load before any Mat is built.
    assertTrue(OpenCVLoader.initLocal());
  }

  /** A printed page on a dark desk, its corners at (170,60) (470,70) (460,420) (160,410). */
  private static Mat page() {
    // The desk is grey 50 and the page is a light quadrilateral at 235; rows of dark bars stand in
    // for printed lines and give the sharpness check its edges.
    Mat frame = new Mat(480, 640, CvType.CV_8UC1, new Scalar(50));
    Imgproc.fillConvexPoly(
        frame,
        new MatOfPoint(new Point(170, 60), new Point(470, 70), new Point(460, 420), new Point(160, 410)),
        new Scalar(235));
    for (int y = 100; y < 380; y += 16) {
      for (int x = 200; x < 420; x += 45) {
        // The bar length is 30 plus y % 9, so bars in different rows differ slightly in length.
        Imgproc.rectangle(frame, new Point(x, y), new Point(x + 30 + y % 9, y + 5), new Scalar(25), -1);
      }
    }
    return frame;
  }

  private static Mat blurred() {
    Mat blurred = new Mat();
    // A Gaussian blur with sigma 5 and a size derived from sigma removes the fine edges, so this
    // frame must read as not sharp.
    Imgproc.GaussianBlur(page(), blurred, new Size(0, 0), 5);
    return blurred;
  }

  @Test
  public void inspectFindsThePageCornersInOrderAndJudgesFocus() {
    DocumentDetector.Reading reading = DocumentDetector.inspect(page());
    // The corners come top-left, top-right, bottom-right, bottom-left, each as x/640 and y/480.
    // The 0.015 tolerance allows about 9.6 px across and 7.2 px down.
    double[] expected = {170 / 640.0, 60 / 480.0, 470 / 640.0, 70 / 480.0, 460 / 640.0, 420 / 480.0,
        160 / 640.0, 410 / 480.0};
    assertArrayEquals(expected, reading.corners, 0.015);
    assertTrue(reading.sharp);
    // The signature must be exactly 40 × 54 = 2160 bytes long.
    assertEquals(40 * 54, reading.signature.length);

    DocumentDetector.Reading blank =
        DocumentDetector.inspect(new Mat(480, 640, CvType.CV_8UC1, new Scalar(50)));
    // A frame with no page has no corners and is not sharp.
    assertNull(blank.corners);
    assertFalse(blank.sharp);
    assertFalse(DocumentDetector.inspect(blurred()).sharp);
  }

  @Test
  public void finishCropsAutoShotsAndRefusesMovedOnes() throws Exception {
    File folder = Files.createTempDirectory("finish").toFile();
    File raw = new File(folder, "raw.jpg"), blurry = new File(folder, "blurry.jpg");
    Imgcodecs.imwrite(raw.getPath(), page());
    Imgcodecs.imwrite(blurry.getPath(), blurred());
    byte[] preview = DocumentDetector.inspect(page()).signature;

    File auto = new File(folder, "auto.jpg");
    // With the matching preview signature, the shot is cropped to the page. The left edge spans
    // 410 − 60 = 350 rows and the top edge spans 470 − 170 = 300 columns, each within 6 px.
    ScanFrames.finish(raw, auto, preview);
    Mat cropped = Imgcodecs.imread(auto.getPath());
    assertEquals(350, cropped.rows(), 6);
    assertEquals(300, cropped.cols(), 6);

    File manual = new File(folder, "manual.jpg");
    // Without a preview signature, the whole 640x480 frame is kept and its own signature is
    // returned, equal to the preview's.
    assertArrayEquals(preview, ScanFrames.finish(raw, manual, null));
    assertEquals(new Size(640, 480), Imgcodecs.imread(manual.getPath()).size());

    File moved = new File(folder, "moved.jpg");
    // A blurred shot against a sharp preview is refused as moved, and no output file is written.
    assertEquals("Page moved",
        assertThrows(IOException.class, () -> ScanFrames.finish(blurry, moved, preview)).getMessage());
    assertFalse(moved.exists());
    Files.writeString(raw.toPath(), "not a photo");
    // Raw bytes that OpenCV cannot decode are refused with "No image".
    assertEquals("No image",
        assertThrows(IOException.class, () -> ScanFrames.finish(raw, manual, null)).getMessage());
  }
}
