/*
 * Drives the main screen under Robolectric: clearing leftover pages on start, the stored theme,
 * imported photos, scanned pages moved or dropped between deeds, opening the server root, and a
 * full upload to a real ReviewServer. The helpers find views by the text they show (through
 * Screen) and feed activity results through the shadow activity, as the scanner or the document
 * picker would. After each click or result they idle the main looper, so posted work has run
 * before the asserts. Work done on the worker thread is awaited with Screen.until, which polls the
 * status line or the thumbnails.
 */
package org.syvator.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

import org.syvator.scan.server.ReviewServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startBuildsTheScreenAndDeletesLeftPages() throws Exception {
    // Three kinds of file go into the cache: a page named like a scan, a raw capture named with a
    // random UUID and ".raw.jpg", and an unrelated file. A first start must delete the first two
    // and keep the third.
    File cache = RuntimeEnvironment.getApplication().getCacheDir();
    File page = new File(cache, "scan-123.jpg");
    File raw = new File(cache, UUID.randomUUID() + ".raw.jpg");
    File other = new File(cache, "notes.txt");
    for (File file : new File[] {page, raw, other}) assertTrue(file.createNewFile());

    ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
    View screen = started.get().getWindow().getDecorView();
    assertFalse(page.exists());
    assertFalse(raw.exists());
    assertTrue(other.exists());
    // Screen.find throws an AssertionError when no view shows the text, so this loop asserts that
    // all three theme buttons exist.
    for (String mode : new String[] {"system", "light", "dark"}) Screen.find(screen, mode + " theme");
    // Upload stays disabled while the deed has no pages.
    assertFalse(Screen.find(screen, "Upload for review").isEnabled());
    // The address field is found by the default address it shows as text.
    EditText address = Screen.find(screen, "https://app.deedscan.example");
    assertEquals(View.VISIBLE, address.getVisibility());

    // An activity rebuilt from saved state must leave a freshly made page file in place, so the
    // cache cleanup happens only on a start without saved state.
    Bundle saved = new Bundle();
    started.saveInstanceState(saved).pause().stop().destroy();
    assertTrue(page.createNewFile());
    Robolectric.buildActivity(MainActivity.class).setup(saved);
    assertTrue(page.exists());
  }

  /**
   * JUnit makes a new instance for each test, so each test gets its own activity, already created,
   * started and resumed.
   */
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final View screen = activity.getWindow().getDecorView();

  /** Writes a width x height JPEG into the cache, with an EXIF orientation when turn is set. */
  static File photo(String name, int width, int height, boolean turn) throws Exception {
    // The name is what scanned passes in the "pages" extra, so the pages a test hands to the
    // activity are made in the cache through this helper; ScanBatchTest uses it too.
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // One flat colour is enough: the tests only look at the picture's width, height and
    // orientation.
    image.eraseColor(Color.rgb(200, 190, 170));
    try (FileOutputStream out = new FileOutputStream(file)) {
      image.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    if (turn) {
      ExifInterface exif = new ExifInterface(file.getPath());
      // EXIF orientation 6 calls for a quarter turn clockwise, so a 400x300 picture shows as
      // 300x400; the import test expects exactly that turn.
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
      exif.saveAttributes();
    }
    return file;
  }

  /** Returns pages to the current deed as the scanner's Done does. */
  private void scanned(String... names) {
    // Auto scan starts the scanner for a result; the shadow hands back the intent it sent, so the
    // reply can be matched to that request.
    Screen.click(screen, "Auto scan");
    Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The scanner's reply is RESULT_OK with the page file names in a "pages" string list, and it
    // goes to the current deed.
    shadowOf(activity).receiveResult(
        scan, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra("pages", new ArrayList<>(Arrays.asList(names))));
    // The result is handled through the main looper, so idling here lets the new pages reach the
    // screen before the test goes on.
    ShadowLooper.idleMainLooper();
  }

  /** The status line, the last view of the form. */
  private String status() {
    // Walks down two levels: from the content view to its first child, then to the form inside it.
    // Wrapping the form in another view, or adding a view after the status line, breaks this
    // lookup.
    ViewGroup body = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    body = (ViewGroup) body.getChildAt(0);
    return ((TextView) body.getChildAt(body.getChildCount() - 1)).getText().toString();
  }

  private static int aspect(ImageView thumbnail) {
    // Only the sign is used, so scaled thumbnails still compare: a 400x300 page gives signum(100)
    // = 1 (landscape), a 300x400 page gives -1 (portrait), and a square gives 0.
    return Integer.signum(
        thumbnail.getDrawable().getIntrinsicWidth() - thumbnail.getDrawable().getIntrinsicHeight());
  }

  @Test
  public void themeChoiceIsStoredAndSurvivesRecreate() {
    Screen.click(screen, "dark theme");
    // The choice is written as "dark" under "appearance" in the activity's private preferences
    // (mode 0), and the decor view's background changes at once to the dark page colour.
    assertEquals("dark", activity.getPreferences(0).getString("appearance", null));
    assertEquals(ScanStyle.DARK.page, ((ColorDrawable) screen.getBackground()).getColor());
    // A new activity reads that preference back: the dark button is selected, system is not, and
    // the dark background applies from the start.
    ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
    View restarted = again.get().getWindow().getDecorView();
    assertTrue(Screen.find(restarted, "dark theme").isSelected());
    assertFalse(Screen.find(restarted, "system theme").isSelected());
    assertEquals(ScanStyle.DARK.page, ((ColorDrawable) restarted.getBackground()).getColor());
    // A later choice takes effect on the running activity without recreating it.
    Screen.click(restarted, "light theme");
    assertEquals(ScanStyle.LIGHT.page, ((ColorDrawable) restarted.getBackground()).getColor());
  }

  @Test
  public void importedPhotosJoinTheDeedTurnedByTheirExif() throws Exception {
    // Three content URIs are served by the shadow resolver: a landscape JPEG, the same picture
    // carrying the EXIF turn, and bytes that are not an image.
    Uri flat = Uri.parse("content://photos/1"), turned = Uri.parse("content://photos/2");
    Uri text = Uri.parse("content://photos/3");
    shadowOf(activity.getContentResolver()).registerInputStream(
        flat, new ByteArrayInputStream(Files.readAllBytes(photo("in-1", 400, 300, false).toPath())));
    shadowOf(activity.getContentResolver()).registerInputStream(
        turned, new ByteArrayInputStream(Files.readAllBytes(photo("in-2", 400, 300, true).toPath())));
    shadowOf(activity.getContentResolver()).registerInputStream(
        text, new ByteArrayInputStream("not an image".getBytes()));
    // The number of cache files is taken before the failed import, to check afterwards that it
    // left no file behind.
    int files = activity.getCacheDir().list().length;

    pick(text);
    Screen.until(() -> status().startsWith("Could not import the selection."));
    assertEquals(files, activity.getCacheDir().list().length);
    // 61 URIs are refused outright: the status shows too_many with no wait, and no page appears.
    // These URIs are never registered, so the refusal comes before anything is read.
    Uri[] many = new Uri[61];
    for (int i = 0; i < many.length; i++) many[i] = Uri.parse("content://photos/many/" + i);
    pick(many);
    assertEquals(activity.getString(R.string.too_many), status());
    assertTrue(Screen.all(screen, "Preview page 1").isEmpty());

    pick(flat, turned);
    Screen.until(() -> status().equals("Check page order before uploading."));
    ImageView first = Screen.find(screen, "Preview page 1");
    ImageView second = Screen.find(screen, "Preview page 2");
    // Thumbnails are decoded in the background and can arrive after the status line changes, so
    // the test waits for both drawables.
    Screen.until(() -> second.getDrawable() != null && first.getDrawable() != null);
    // The flat picture stays landscape (1). The turned one comes out portrait (-1) because its
    // EXIF orientation was applied on import.
    assertEquals(1, aspect(first));
    assertEquals(-1, aspect(second));
    assertTrue(Screen.find(screen, "Deed 1   ·   2 pages").isShown());
    // Tapping a preview opens a dialog for that page.
    first.performClick();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  private void pick(Uri... photos) {
    Screen.click(screen, "Import photos");
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    // A multiple selection comes back as ClipData: the first URI creates it and the rest are added
    // as items. At least one URI must be passed.
    ClipData chosen = ClipData.newRawUri(null, photos[0]);
    for (int i = 1; i < photos.length; i++) chosen.addItem(new ClipData.Item(photos[i]));
    Intent result = new Intent();
    result.setClipData(chosen);
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void pagesMoveAndDropAcrossDeeds() throws Exception {
    // "tall" is portrait (300x400) and "wide" is landscape, so aspect tells which page holds
    // position 1.
    File tall = photo("tall.jpg", 300, 400, false), wide = photo("wide.jpg", 400, 300, false);
    File last = photo("last.jpg", 300, 400, false);
    scanned("tall.jpg", "wide.jpg");
    assertTrue(Screen.find(screen, "Upload for review").isEnabled());
    // A new deed starts empty. While it has no pages, both Upload and another Next deed are
    // disabled.
    Screen.click(screen, "＋  Next deed");
    assertFalse(Screen.find(screen, "Upload for review").isEnabled());
    assertFalse(Screen.find(screen, "＋  Next deed").isEnabled());
    // Remove deletes the empty second deed, so its heading disappears.
    Screen.click(screen, "Remove");
    assertTrue(Screen.all(screen, "Deed 2   ·   0 pages").isEmpty());
    Screen.click(screen, "＋  Next deed");
    scanned("last.jpg");
    // Once the second deed has a page, it has no Remove button and upload is enabled again.
    assertTrue(Screen.all(screen, "Remove").isEmpty());
    assertTrue(Screen.find(screen, "Upload for review").isEnabled());

    // Screen.all lists matches in depth-first view order, so index 0 is the first page of deed 1,
    // and that page cannot move up.
    assertFalse(Screen.all(screen, "↑").get(0).isEnabled());
    // Moving page 1 down swaps the two pages: "wide" becomes page 1 and aspect gives 1.
    Screen.all(screen, "↓").get(0).performClick();
    ShadowLooper.idleMainLooper();
    ImageView first = Screen.find(screen, "Preview page 1");
    Screen.until(() -> first.getDrawable() != null);
    assertEquals(1, aspect(first));
    // Index 1 is page 2 of deed 1, which now holds "tall". Moving it up puts "tall" back at page
    // 1, giving -1.
    Screen.all(screen, "↑").get(1).performClick();
    ShadowLooper.idleMainLooper();
    ImageView again = Screen.find(screen, "Preview page 1");
    Screen.until(() -> again.getDrawable() != null);
    assertEquals(-1, aspect(again));

    // Index 2 is the only page of deed 2. Dropping it deletes last.jpg, and no "0 pages" heading
    // is left for deed 2.
    Screen.all(screen, "Drop").get(2).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(last.exists());
    assertTrue(Screen.all(screen, "Deed 2   ·   0 pages").isEmpty());
    // Dropping a page of one deed leaves the files of the other deed alone.
    assertTrue(tall.exists() && wide.exists());
  }

  @Test
  public void workspaceOpensTheServerRootInACustomTab() {
    Screen.click(screen, "View documents & reviews");
    // The workspace button opens the server root. The custom-tabs session extra shows the intent
    // was built as a custom tab.
    Intent tab = shadowOf(activity).getNextStartedActivity();
    assertEquals(Uri.parse("https://app.deedscan.example/"), tab.getData());
    assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

    EditText address = Screen.find(screen, "https://app.deedscan.example");
    // A plain http address is refused here: the field shows the HTTPS error and no activity
    // starts.
    address.setText("http://app.deedscan.example");
    Screen.click(screen, "View documents & reviews");
    assertEquals("Enter your private HTTPS origin", address.getError().toString());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void uploadSendsTwoDeedsForReview() throws Exception {
    // The server runs in office mode with one account whose password is "secret". The account
    // belongs to two offices, and the second has a display name that the form can use instead of
    // the ID.
    Properties config = new Properties();
    config.setProperty("office", "true");
    config.setProperty("account.clerk@office.test", "secret");
    config.setProperty("member.clerk@office.test", "of-1, of-2");
    config.setProperty("office.of-2", "Mylapore Registry");
    ReviewServer server = new ReviewServer(config);
    try {
      photo("one.jpg", 300, 400, false);
      photo("two.jpg", 400, 300, false);
      scanned("one.jpg");
      Screen.click(screen, "＋  Next deed");
      scanned("two.jpg");
      EditText name = field("Case reference"), address = field("Server address");
      EditText email = field("Office email"), office = field("Office name or ID");
      EditText key = field("Password or local access key");

      // Each click checks one more field: first the empty case reference, then the missing key
      // once the name is set.
      Screen.click(screen, "Upload for review");
      assertEquals("Use 1–120 characters", name.getError().toString());
      // The padded name passes, so the surrounding spaces do not count against the 1 to 120 limit.
      name.setText("  Sale deed 42  ");
      Screen.click(screen, "Upload for review");
      assertEquals("Enter your password or local access key", key.getError().toString());
      address.setText("https://user@" + server.origin().substring(8));
      Screen.click(screen, "Upload for review");
      assertEquals("Enter your private HTTPS origin", address.getError().toString());

      address.setText(server.origin());
      email.setText("clerk@office.test");
      office.setText("Mylapore Registry");
      key.setText("wrong");
      Screen.click(screen, "Upload for review");
      // The status shows preparing as soon as the click is handled, before the server's denial
      // arrives from the worker.
      assertEquals(activity.getString(R.string.preparing), status());
      Screen.until(() -> status().equals("Sign-in denied or expired. Check your credentials."));

      key.setText("secret");
      Screen.click(screen, "Upload for review");
      // A successful upload clears the case reference and leaves one empty deed.
      Screen.until(() -> status().startsWith("Ready for advocate review."));
      assertEquals("", name.getText().toString());
      assertTrue(Screen.find(screen, "Deed 1   ·   0 pages").isShown());
      Screen.click(screen, "Open uploaded review");
      String link = shadowOf(activity).getNextStartedActivity().getDataString();
      // The review link is the origin followed by "/#case=" and a 24-digit lowercase hex case ID.
      assertTrue(link, link.matches(server.origin() + "/#case=[0-9a-f]{24}"));
    } finally {
      server.stop();
    }
  }

  /** The input that a field heading labels. */
  private EditText field(String heading) {
    // The heading TextView's labelFor holds the ID of the input it names.
    return activity.findViewById(((TextView) Screen.find(screen, heading)).getLabelFor());
  }
}
