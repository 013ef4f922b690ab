/*
 * Stand-in for CameraX (a device the JVM host lacks): while the owner is started, hands the
 * analyzer preview frames of the camera's image, scaled to 640x480, whose luminance plane is
 * computed from its pixels. Each frame goes to the analyzer's executor once the previous one is
 * closed, as KEEP_ONLY_LATEST does; the frames stop when the owner is destroyed or the executor
 * refuses them.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

public final class ImageAnalysis extends UseCase {
  public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
  private static final int WIDTH = 640, HEIGHT = 480;

  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  private Executor executor;
  private Analyzer analyzer;

  private ImageAnalysis() {}

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  @Override
  public void attach(LifecycleOwner owner, Bitmap view) {
    Bitmap scaled = Bitmap.createScaledBitmap(view, WIDTH, HEIGHT, true);
    int[] pixels = new int[WIDTH * HEIGHT];
    scaled.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
    byte[] luminance = new byte[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      luminance[i] =
          (byte) Math.round(
              0.299 * Color.red(pixels[i]) + 0.587 * Color.green(pixels[i])
                  + 0.114 * Color.blue(pixels[i]));
    }
    Lifecycle lifecycle = owner.getLifecycle();
    Thread camera =
        new Thread(
            () -> {
              Semaphore closed = new Semaphore(0);
              try {
                while (lifecycle.getCurrentState() != Lifecycle.State.DESTROYED) {
                  Thread.sleep(20);
                  if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) continue;
                  ImageProxy frame = frame(ByteBuffer.wrap(luminance).asReadOnlyBuffer(), closed);
                  executor.execute(() -> analyzer.analyze(frame));
                  closed.acquire();
                }
              } catch (InterruptedException | RejectedExecutionException stopped) {
                // The activity is gone: no more frames.
              }
            },
            "camera");
    camera.setDaemon(true);
    camera.start();
  }

  private static ImageProxy frame(ByteBuffer luminance, Semaphore closed) {
    ImageProxy.PlaneProxy plane =
        new ImageProxy.PlaneProxy() {
          @Override
          public ByteBuffer getBuffer() {
            return luminance;
          }

          @Override
          public int getRowStride() {
            return WIDTH;
          }
        };
    return new ImageProxy() {
      @Override
      public int getWidth() {
        return WIDTH;
      }

      @Override
      public int getHeight() {
        return HEIGHT;
      }

      @Override
      public ImageInfo getImageInfo() {
        return () -> 0;
      }

      @Override
      public PlaneProxy[] getPlanes() {
        return new PlaneProxy[] {plane};
      }

      @Override
      public void close() {
        closed.release();
      }
    };
  }

  public static final class Builder {
    public Builder setBackpressureStrategy(int strategy) {
      return this;
    }

    public ImageAnalysis build() {
      return new ImageAnalysis();
    }
  }
}
