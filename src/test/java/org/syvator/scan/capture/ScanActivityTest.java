/*
 * Drives ScanActivity under Robolectric with a test camera that looks at the image file named by
 * the ProcessCameraProvider.IMAGE system property. Each test sets or clears that property and
 * grants or withholds the camera permission before it builds the activity. watch() moves the app's
 * clock in 150 ms steps while the camera thread feeds frames, and records every hint shown along
 * the way. The tests cover the auto-scan round trip from MainActivity, the page limit with cleanup
 * of unsaved pages, and the messages for a denied permission and a missing camera.
 */
package org.syvator.scan.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.camera.lifecycle.ProcessCameraProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.syvator.scan.MainActivity;
import org.syvator.scan.R;
import org.syvator.scan.Screen;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
  /** A photo of a printed page, turned a little, on a darker desk, as the camera sees it. */
  static File desk() throws Exception {
    // 1280x960 has the same 4:3 shape as the 640x480 frames the analyzer gets, so scaling does not
    // distort the page.
    Bitmap photo = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(photo);
    // In luminance the desk is about 49 and the page about 236, so the page stands out by roughly
    // 187 levels.
    canvas.drawColor(Color.rgb(52, 48, 44));
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.rgb(238, 236, 228));
    Path page = new Path();
    // The corners run clockwise from top left, and none is axis-aligned: the top edge rises 20 px
    // over 540, which turns the page about 2 degrees.
    page.moveTo(380, 110);
    page.lineTo(920, 130);
    page.lineTo(900, 850);
    page.lineTo(360, 830);
    page.close();
    canvas.drawPath(page, paint);
    paint.setColor(Color.rgb(30, 30, 40));
    // 22 lines of 7 dark blocks imitate text. The (line * 13) % 20 term shifts each line's start
    // by 0 to 19 px, and the width term varies each block from 40 to 53 px. The last line sits at
    // y = 180 + 21 * 28 = 768, still inside the page.
    for (int line = 0; line < 22; line++) {
      for (int word = 0; word < 7; word++) {
        int x = 430 + word * 62 + (line * 13) % 20, y = 180 + line * 28 + word / 2;
        canvas.drawRect(x, y, x + 40 + (word * 7 + line) % 14, y + 9, paint);
      }
    }
    // The file is always desk.png in the cache dir, so each call overwrites it.
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "desk.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the camera decodes exactly these pixels.
      photo.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /** Lets the camera's frames run through the analyzer, 150 ms of the app's clock at a time. */
  private static Set<String> watch(TextView hint, BooleanSupplier done) throws InterruptedException {
    Set<String> hints = new HashSet<>();
    // At most 300 rounds, which is about 45 s of app clock; the loop stops as soon as done holds.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      // The 40 ms real sleep gives the camera thread time to hand over a frame, since it sleeps 20
      // ms per frame and waits for the previous frame to close. The second idle then runs whatever
      // was posted to the main looper.
      ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
      Thread.sleep(40);
      ShadowLooper.idleMainLooper();
      // The hint is read after every step, so a hint that shows only briefly is still caught.
      hints.add(hint.getText().toString());
    }
    // Failing with the last hint shows where the scan got stuck.
    assertTrue("Timed out at " + hint.getText(), done.getAsBoolean());
    return hints;
  }

  private static ActivityController<ScanActivity> scanner(Intent intent) {
    return Robolectric.buildActivity(ScanActivity.class, intent).setup();
  }

  private static TextView hint(Activity scan) {
    // This relies on the hint being the first child of the layout's root, so reordering
    // ScanActivity's layout breaks the lookup.
    return (TextView) ((ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  @Test
  public void autoScanAddsCapturedPagesToTheDeed() throws Exception {
    System.setProperty(ProcessCameraProvider.IMAGE, desk().getPath());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    View form = main.getWindow().getDecorView();
    Screen.click(form, "Auto scan");
    // The test builds ScanActivity from the very intent MainActivity started for a result, and
    // checks that it passes a LIMIT of 60.
    Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(60, request.getIntExtra(ScanActivity.LIMIT, 0));
    ScanActivity scan = scanner(request).get();
    View screen = scan.getWindow().getDecorView();
    TextView hint = hint(scan);
    // The Done label carries the page count, which starts at 0.
    Button done = Screen.find(screen, "Done (0)");

    // Waits for Done to become enabled after an automatic capture; the hold hint must be among the
    // hints seen on the way.
    Set<String> hints = watch(hint, done::isEnabled);
    assertTrue(hints.toString(), hints.contains(scan.getString(R.string.hold)));
    watch(hint, () -> hint.getText().toString().equals(scan.getString(R.string.flip)));
    // The photo never changes, so no page turn can be seen, and Manual takes the second page.
    Screen.click(screen, "Manual");
    watch(hint, () -> done.getText().toString().equals("Done (2)"));

    done.performClick();
    // The result lists page file names under PAGES, and receiveResult hands it to MainActivity as
    // the answer to the request.
    Intent result = shadowOf(scan).getResultIntent();
    List<String> pages = result.getStringArrayListExtra(ScanActivity.PAGES);
    assertEquals(2, pages.size());
    shadowOf(main).receiveResult(request, shadowOf(scan).getResultCode(), result);
    ShadowLooper.idleMainLooper();
    // Looks up the deed row that shows its two-page count.
    Screen.find(form, "Deed 1   ·   2 pages");
    // Pages are named relative to the cache dir, and they must still exist after Done.
    for (String page : pages) assertTrue(new File(main.getCacheDir(), page).exists());
  }

  @Test
  public void leavingWithoutDoneDeletesPagesAndTheLimitStopsCaptures() throws Exception {
    System.setProperty(ProcessCameraProvider.IMAGE, desk().getPath());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // A limit of 1 lets a single Manual capture reach the limit.
    ActivityController<ScanActivity> controller =
        scanner(new Intent().putExtra(ScanActivity.LIMIT, 1));
    ScanActivity scan = controller.get();
    View screen = scan.getWindow().getDecorView();
    TextView hint = hint(scan);
    Button manual = Screen.find(screen, "Manual");
    // The test waits for Manual because it may not be enabled right after setup.
    watch(hint, manual::isEnabled);
    Screen.click(screen, "Manual");
    watch(hint, () -> hint.getText().toString().equals(scan.getString(R.string.limit)));
    assertFalse(manual.isEnabled());
    File cache = scan.getCacheDir();
    // Page files have UUID names, 36 characters of hex digits and hyphens, ending in .jpg.
    String[] pages = cache.list((folder, name) -> name.matches("[0-9a-f-]{36}\\.jpg"));
    assertEquals(1, pages.length);
    // Destroying the activity without pressing Done must delete the captured page.
    controller.pause().stop().destroy();
    assertFalse(new File(cache, pages[0]).exists());
  }

  @Test
  public void deniedPermissionOrNoCameraShowsWhy() throws Exception {
    ScanActivity denied = scanner(new Intent()).get();
    // No permission has been granted, so the activity asks for it; the test denies it using the
    // same request code.
    int code = shadowOf(denied).getLastRequestedPermission().requestCode;
    denied.onRequestPermissionsResult(
        code, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    ShadowLooper.idleMainLooper();
    assertEquals(denied.getString(R.string.camera_permission), hint(denied).getText().toString());

    // With no image set, binding fails as it would on a device without a camera.
    System.clearProperty(ProcessCameraProvider.IMAGE);
    // The permission is granted here so that the missing-camera path runs, not the denial.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    ScanActivity blind = scanner(new Intent()).get();
    ShadowLooper.idleMainLooper();
    assertEquals(blind.getString(R.string.camera_missing), hint(blind).getText().toString());
  }
}
