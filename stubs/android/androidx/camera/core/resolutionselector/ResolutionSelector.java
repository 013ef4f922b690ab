/* Stand-in for CameraX (a device the JVM host lacks): the stand-in camera has one photo size. */
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
  private ResolutionSelector() {}

  public static final class Builder {
    public Builder setResolutionStrategy(ResolutionStrategy strategy) {
      return this;
    }

    public ResolutionSelector build() {
      return new ResolutionSelector();
    }
  }
}
