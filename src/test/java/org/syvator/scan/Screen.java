/* Test helper: finds views of the started app by their text and waits for its worker thread. */
package org.syvator.scan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

public final class Screen {
  private Screen() {}

  /** Every view under root whose text or content description is {@code text}. */
  public static List<View> all(View root, String text) {
    List<View> found = new ArrayList<>();
    if (text.contentEquals(String.valueOf(root.getContentDescription()))
        || (root instanceof TextView && text.contentEquals(((TextView) root).getText()))) {
      found.add(root);
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), text));
    }
    return found;
  }

  public static <T extends View> T find(View root, String text) {
    List<View> found = all(root, text);
    if (found.isEmpty()) throw new AssertionError("No view shows " + text);
    @SuppressWarnings("unchecked")
    T view = (T) found.get(0);
    return view;
  }

  public static void click(View root, String text) {
    View view = find(root, text);
    if (!view.isEnabled()) throw new AssertionError(text + " is disabled");
    view.performClick();
    ShadowLooper.idleMainLooper();
  }

  /** Runs the main looper until {@code done} holds, while the app's worker thread works. */
  public static void until(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
      ShadowLooper.idleMainLooper();
    }
    if (!done.getAsBoolean()) throw new AssertionError("Timed out");
  }
}
