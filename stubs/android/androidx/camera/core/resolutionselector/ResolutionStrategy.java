/* Stand-in for CameraX (a device the JVM host lacks): the stand-in camera has one photo size. */
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy {
  public static final int FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 2;

  public ResolutionStrategy(Size bound, int fallbackRule) {}
}
