/*
 * Finds a sheet of paper in a grayscale camera frame and reports its corners, a coarse ink map and
 * a focus verdict, and straightens a frame once its corners are known. inspect shrinks the frame,
 * traces edges and keeps the largest four-sided outline that passes quadrilateral's shape checks.
 * analyzeInk then warps that outline to a fixed page size to judge sharpness and build the
 * signature. Corners leave inspect as fractions of frame width and height, so rectify can apply
 * them to a larger frame of the same aspect. Every Mat made here is freed in a finally block,
 * except the one rectify returns.
 */
package org.syvator.scan.capture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * All frame analysis for the scanner: corner detection, ink signatures and the
 * sharpness estimate.
 */
final class DocumentDetector {

    /** What one frame reports about the page it shows. */
    static final class Reading {
        /** normalized frame corners TL,TR,BR,BL, or null when no page */
        final double[] corners;
        /** 40x54 binary ink signature for change detection, or null */
        final byte[] signature;
        /** whether the content crop looks in focus */
        final boolean sharp;

        Reading(double[] corners, byte[] signature, boolean sharp) {
            this.corners = corners;
            this.signature = signature;
            this.sharp = sharp;
        }
    }

    static Reading inspect(Mat gray) {
        Mat small = new Mat();
        Mat edges = new Mat();
        Mat hierarchy = new Mat();
        // Left empty, which OpenCV's morphology treats as its default 3x3 rectangular element.
        Mat closeKernel = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();
        try {
            // Scales so the longer side is 640 px: a 1280x960 frame becomes 640x480, which keeps
            // the edge thresholds and the area bar independent of camera resolution.
            double scale = 640.0 / Math.max(gray.cols(), gray.rows());
            Imgproc.resize(gray, small, new Size(), scale, scale,
                    Imgproc.INTER_AREA);
            Imgproc.GaussianBlur(small, edges, new Size(5, 5), 0);
            Imgproc.Canny(edges, edges, 45, 125);
            // Join gaps in page edges.
            Imgproc.morphologyEx(edges, edges, Imgproc.MORPH_CLOSE,
                    closeKernel);
            // External contours only, so text and ruling inside the page don't compete with its
            // border.
            Imgproc.findContours(edges, contours, hierarchy,
                    Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            double frameArea = small.total();
            // The bar starts at 22% of the frame area, 67,584 px at 640x480. Each accepted quad
            // raises it to its own area, so the largest qualifying outline wins.
            double best = frameArea * 0.22;
            Point[] bestQuad = null;
            for (MatOfPoint contour : contours) {
                double area = Imgproc.contourArea(contour);
                if (area <= best) continue;
                Point[] quad = quadrilateral(contour, small.cols(),
                        small.rows());
                if (quad != null) {
                    best = area;
                    bestQuad = quad;
                }
            }
            if (bestQuad == null) return new Reading(null, null, false);

            // Corner i goes to [2i, 2i+1] as x/width and y/height of the small frame, in the
            // TL,TR,BR,BL order quadrilateral returns.
            double[] corners = new double[8];
            for (int i = 0; i < 4; i++) {
                corners[i * 2] = bestQuad[i].x / small.cols();
                corners[i * 2 + 1] = bestQuad[i].y / small.rows();
            }
            return analyzeInk(small, bestQuad, corners);
        } finally {
            for (MatOfPoint contour : contours) contour.release();
            closeKernel.release();
            hierarchy.release();
            edges.release();
            small.release();
        }
    }

    /** Approximated quadrilateral inside the margin and not a needle. */
    private static Point[] quadrilateral(MatOfPoint contour, int width,
                                         int height) {
        MatOfPoint2f input = new MatOfPoint2f(contour.toArray());
        MatOfPoint2f approx = new MatOfPoint2f();
        try {
            // The tolerance is 1.8% of the closed perimeter. Looser would merge real corners, and
            // tighter would keep extra vertices on slightly bent edges and fail the four-point
            // test.
            Imgproc.approxPolyDP(input, approx,
                    Imgproc.arcLength(input, true) * 0.018, true);
            Point[] points = approx.toArray();
            if (points.length != 4) return null;

            // Reject quads with a vertex within 3.2% of the frame edge.
            double marginX = width * 0.032;
            double marginY = height * 0.032;
            double centerX = 0;
            double centerY = 0;
            for (Point point : points) {
                if (point.x < marginX || point.y < marginY
                        || point.x > width * 0.968
                        || point.y > height * 0.968) {
                    return null;
                }
                centerX += point.x / 4;
                centerY += point.y / 4;
            }

            final double cx = centerX;
            final double cy = centerY;
            // Angle order around the vertex average is clockwise on screen, because image y grows
            // downward, so consecutive entries are adjacent corners.
            Arrays.sort(points, Comparator.comparingDouble(point ->
                    Math.atan2(point.y - cy, point.x - cx)));

            // Start at the top-left vertex, after the angular order is
            // established. The top-left corner has the smallest x+y value.
            int first = 0;
            for (int i = 0; i < 4; i++) {
                Point current = points[i];
                Point next = points[(i + 1) % 4];
                Point opposite = points[(i + 2) % 4];
                double shortSide = Math.min(width, height) * 0.24;

                // Reject sides shorter than 24% of the smaller frame side and
                // corners whose turn is too shallow or concave.
                double cross = (next.x - current.x) * (opposite.y - next.y)
                        - (next.y - current.y) * (opposite.x - next.x);
                double firstSide = Math.hypot(current.x - next.x,
                        current.y - next.y);
                double secondSide = Math.hypot(next.x - opposite.x,
                        next.y - opposite.y);
                // cross equals firstSide times secondSide times the sine of the turn at next, so
                // the turn must lie between about 51 and 129 degrees; a reflex corner gives a
                // negative value and fails. Only the side leaving each vertex is length-checked,
                // but the loop visits all four.
                if (firstSide < shortSide || cross < firstSide * 0.78 * secondSide) {
                    return null;
                }
                // Ties keep the earlier index. For example, vertices (100,80), (500,90), (520,600)
                // and (90,590) sum to 180, 590, 1120 and 680, so (100,80) leads.
                if (current.x + current.y < points[first].x + points[first].y) {
                    first = i;
                }
            }
            return new Point[] {
                points[first],
                points[(first + 1) % 4],
                points[(first + 2) % 4],
                points[(first + 3) % 4]
            };
        } finally {
            input.release();
            approx.release();
        }
    }

    private static Reading analyzeInk(Mat gray, Point[] quad,
                                      double[] corners) {
        // A fixed 256x336 working size gives the sharpness and ink thresholds the same meaning
        // however large the page is in the frame.
        Mat warped = warp(gray, quad, 256, 336);
        Mat content = null;
        Mat laplacian = new Mat();
        Mat ink = new Mat();
        Mat small = new Mat();
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble deviation = new MatOfDouble();
        try {
            // Crop 10 px off each side of the warped page.
            content = warped.submat(10, 326, 10, 246);
            // The standard deviation of the Laplacian is the edge-contrast measure, because
            // blurred content gives a flatter response.
            Imgproc.Laplacian(content, laplacian, CvType.CV_64F);
            Core.meanStdDev(laplacian, mean, deviation);

            // Inverted mean-C over 15x15 blocks sets a pixel to 255 when it is at least 16 below
            // its local mean, so dark ink is set and paper is 0.
            Imgproc.adaptiveThreshold(content, ink, 255,
                    Imgproc.ADAPTIVE_THRESH_MEAN_C,
                    Imgproc.THRESH_BINARY_INV, 15, 16);
            // Area averaging to 40 columns by 54 rows makes each cell its ink share. The next
            // threshold keeps cells above 22 of 255, about 9% ink, which gives 2,160 bytes of 0 or
            // 255; 255 reads back as -1 in a Java byte.
            Imgproc.resize(ink, small, new Size(40, 54), 0, 0,
                    Imgproc.INTER_AREA);
            Imgproc.threshold(small, small, 22, 255,
                    Imgproc.THRESH_BINARY);
            byte[] signature = new byte[(int) small.total()];
            small.get(0, 0, signature);

            // Sharp means enough edge contrast plus enough binary ink.
            boolean sharp = deviation.get(0, 0)[0] > 9
                    && Core.countNonZero(small) > 22;
            return new Reading(corners, signature, sharp);
        } finally {
            if (content != null) content.release();
            warped.release();
            laplacian.release();
            mean.release();
            deviation.release();
            ink.release();
            small.release();
        }
    }

    /** Rectify one captured frame using normalized corners TL,TR,BR,BL. */
    static Mat rectify(Mat gray, double[] corners) {
        // Expects 8 values in TL,TR,BR,BL order, as inspect produces. They are scaled by this
        // frame's own size, so gray may be the full-resolution frame.
        Point[] quad = new Point[4];
        for (int i = 0; i < 4; i++) {
            quad[i] = new Point(corners[i * 2] * gray.cols(),
                    corners[i * 2 + 1] * gray.rows());
        }
        // Output size follows the longer of each pair of opposite sides.
        int width = (int) Math.max(distance(quad[0], quad[1]),
                distance(quad[3], quad[2]));
        // Casting truncates, so sides of 110.45 and 100 px give a width of 110.
        int height = (int) Math.max(distance(quad[0], quad[3]),
                distance(quad[1], quad[2]));
        // The returned Mat is new and must be released by the caller.
        return warp(gray, quad, width, height);
    }

    private static Mat warp(Mat gray, Point[] quad, int width, int height) {
        MatOfPoint2f source = new MatOfPoint2f(quad);
        // The target runs TL,TR,BR,BL to match quad. Using width-1 and height-1 puts the source
        // corners on the last pixel column and row.
        MatOfPoint2f target = new MatOfPoint2f(new Point(0, 0),
                new Point(width - 1, 0), new Point(width - 1, height - 1),
                new Point(0, height - 1));
        Mat transform = Imgproc.getPerspectiveTransform(source, target);
        Mat output = new Mat();
        try {
            Imgproc.warpPerspective(gray, output, transform,
                    new Size(width, height));
            // output leaves unreleased; only the helper Mats are freed here.
            return output;
        } finally {
            source.release();
            target.release();
            transform.release();
        }
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
