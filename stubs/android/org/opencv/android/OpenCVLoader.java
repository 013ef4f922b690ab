/*
 * Stand-in for OpenCV's Android loader, which only OpenCV's Android SDK ships. On the JVM host the
 * same org.opencv Java API comes from org.bytedeco:opencv, so initLocal hands on to JavaCPP, which
 * loads the real native libraries of this machine (Arm or x86).
 */
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public final class OpenCVLoader {
  private OpenCVLoader() {}

  /** Loads OpenCV's natives and reports whether that worked. */
  public static boolean initLocal() {
    try {
      Loader.load(opencv_java.class);
      return true;
    } catch (UnsatisfiedLinkError | RuntimeException missing) {
      return false;
    }
  }
}
