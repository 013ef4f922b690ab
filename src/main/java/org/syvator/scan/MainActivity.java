/*
 * Builds the whole screen in code and runs a scan-and-upload workflow over a ScanBatch of deeds,
 * each a list of page files in the cache directory. Pages come from ScanActivity through the
 * camera launcher or from the document picker through importImages. After every change, render
 * rebuilds the page list and enables controls from the batch and the busy flag. submit checks the
 * form and hands the work to send on the single worker thread, which packs, signs in, uploads,
 * polls progress and reports back through runOnUiThread. onDestroy sets closed so late callbacks
 * leave the UI alone, and the stored appearance preference is applied by paint using the Role tags
 * set when views are created.
 */
package org.syvator.scan;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.syvator.scan.capture.ScanActivity;

/** Collects scanned deed pages and uploads them for review. */
public final class MainActivity extends ComponentActivity {
  /**
   * Index order must match the three icons in header and the child order of themes, because
   * applyAppearance compares MODES[i] with the stored mode to decide which button is selected.
   */
  private static final String[] MODES = {"system", "light", "dark"};

  /**
   * Tags set on views when they are created; paint reads them to pick primary button styling or
   * the muted text colour, and untagged text gets the ink colour.
   */
  private enum Role { MUTED, PRIMARY }

  private ScanBatch batch;
  private LinearLayout body, pages, themes;
  private EditText origin, email, office, key, name;
  private Button scan, pick, add, upload, review, workspace;
  private ScanStyle style;
  private TextView status;
  private ImageView scene;
  /**
   * True while an import or upload runs; render disables the editing controls while it is set, and
   * ready clears it.
   */
  private boolean busy;
  /**
   * Volatile because the worker thread reads it in the progress loop and the import callback while
   * onDestroy sets it on the main thread.
   */
  private volatile boolean closed;
  /**
   * Origin and case id of the last accepted upload; the review button is shown only once
   * uploadedCase is non-null.
   */
  private String uploadedOrigin;
  private String uploadedCase;

  /**
   * One thread, so thumbnail decodes, imports, uploads and the final clear run one at a time in
   * the order they were queued.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ActivityResultLauncher<Intent> camera =
      registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result -> {
            // A cancelled or data-less result leaves the batch unchanged.
            if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
            // The scanner returns bare file names; each is resolved against the cache directory
            // and appended, in the order given, to batch.current().
            ArrayList<String> names = result.getData().getStringArrayListExtra(ScanActivity.PAGES);
            if (names != null)
              for (String name : names) batch.current().add(new File(getCacheDir(), name));
            render();
          });
  private final ActivityResultLauncher<String[]> picker =
      registerForActivityResult(
          new ActivityResultContracts.OpenMultipleDocuments(), this::importImages);

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    batch = new ScanBatch(getCacheDir());
    // The pattern matches 36-character hex-and-dash names or names starting with scan-, optionally
    // with .raw, ending in jpg, pdf or tmp; listFiles can return null, hence the Optional.
    if (saved == null) // Fresh start: discard page files left in the cache.
      Optional.ofNullable(
              getCacheDir()
                  .listFiles(
                      (directory, child) ->
                          child.matches(
                              "([a-f0-9-]{36}|scan-.*)(\\.raw)?\\.(jpg|pdf|tmp)")))
          .ifPresent(files -> Arrays.stream(files).forEach(ScanBatch::discard));
    ScrollView root = new ScrollView(this);
    // Pads the scroll root by the system bars and the keyboard so fields stay reachable above the
    // IME; the insets are returned unconsumed.
    ViewCompat.setOnApplyWindowInsetsListener(
        root,
        (view, insets) -> {
          Insets safe =
              insets.getInsets(
                  WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
          view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
          return insets;
        });
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(20), dp(12), dp(20), dp(32));
    // Children may draw into the padding, which lets the artwork's negative side margins in header
    // reach the screen edges.
    body.setClipToPadding(false);
    root.addView(body);
    setContentView(root);

    header();

    name = field("Case reference");
    LinearLayout cameraActions = row(body);
    // The limit is the room left under the 60-page cap for the current deed, e.g. with 45 pages
    // already scanned the scanner gets 15.
    scan =
        button(
            cameraActions,
            "Auto scan",
            true,
            v -> camera.launch(
                new Intent(this, ScanActivity.class)
                    .putExtra(ScanActivity.LIMIT, 60 - batch.current().size())));
    pick = button(cameraActions, "Import photos", false, v -> picker.launch(new String[] {"image/*"}));
    pages = new LinearLayout(this);
    pages.setOrientation(LinearLayout.VERTICAL);
    body.addView(pages);
    add =
        button(
            body,
            "＋  Next deed",
            false,
            v -> {
              // render enables this button only when batch.current() has pages and there are fewer
              // than 15 deeds.
              batch.deeds.add(new ArrayList<>());
              render();
            });
    workspace =
        button(body, "View documents & reviews", false, v -> openWorkspace(false));
    label(body, "Review documents in your browser. Check the selected office after sign-in.", 14);

    label(body, "Server & account", 25).setTypeface(getResources().getFont(R.font.newsreader));
    origin = field("Server address");
    origin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    origin.setText("https://app.deedscan.example");
    email = field("Office email");
    email.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    office = field("Office name or ID");
    key = field("Password or local access key");
    key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // Keeps autofill services from filling or offering to save the secret field.
    key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    label(
        body,
        "Use your exact office name or ID and local password. "
            + "For a local key, leave email and office blank.",
        14);

    upload = button(body, "Upload for review", true, v -> submit());
    review = button(body, "Open uploaded review", false, v -> openWorkspace(true));
    status = label(body, "Images stay on this device until you upload.", 15);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // Must run after header and the form are built, since it styles themes and scene and sets
    // style, which render's paint call needs.
    applyAppearance();
    render();
  }

  private void header() {
    LinearLayout top = row(body);
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.scan_mark);
    top.addView(mark, dp(29), dp(29));
    TextView wordmark = label(top, "Syvator", 20);
    wordmark.setPadding(dp(7), 0, 0, 0);
    wordmark.setTypeface(getResources().getFont(R.font.instrument_semibold));
    wordmark.setLetterSpacing(-0.045f);
    wordmark.setSingleLine();
    // Shrinks the wordmark from 20sp down to 14sp in 1sp steps when the header row is narrow.
    wordmark.setAutoSizeTextTypeUniformWithConfiguration(14, 20, 1, TypedValue.COMPLEX_UNIT_SP);
    // Zero width with weight 1 gives the wordmark whatever room the theme buttons leave.
    wordmark.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    themes = row(top);
    themes.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    int[] icons = {R.drawable.theme_system, R.drawable.theme_light, R.drawable.theme_dark};
    for (int i = 0; i < MODES.length; i++) {
      String mode = MODES[i];
      ImageButton choice = new ImageButton(this);
      choice.setImageResource(icons[i]);
      choice.setContentDescription(mode + " theme");
      choice.setOnClickListener(
          view -> {
            // The choice is stored in the activity's private preferences and applied at once,
            // without recreating the activity.
            getPreferences(MODE_PRIVATE).edit().putString("appearance", mode).apply();
            applyAppearance();
          });
      themes.addView(choice, dp(48), dp(48));
    }
    TextView title = label(body, "Scan deeds", 40);
    title.setGravity(Gravity.CENTER);
    title.setTypeface(getResources().getFont(R.font.newsreader));
    title.setLetterSpacing(-0.04f);
    title.setPadding(0, dp(20), 0, 0);
    // The TypefaceSpan constructor that takes a Typeface needs API 28, so older devices keep the
    // plain title.
    if (Build.VERSION.SDK_INT >= 28) {
      SpannableString styled = new SpannableString(title.getText());
      // Offset 5 skips the five characters of "Scan " so the span covers only "deeds"; changing
      // the title text moves this boundary.
      styled.setSpan(
          new TypefaceSpan(getResources().getFont(R.font.newsreader_italic)),
          5,
          styled.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      title.setText(styled);
    }
    label(body, "மூலப் பத்திரம்   ·   One deed at a time", 14).setGravity(Gravity.CENTER);
    scene = new ImageView(this);
    scene.setAdjustViewBounds(true);
    scene.setScaleType(ImageView.ScaleType.FIT_XY);
    LinearLayout.LayoutParams artwork =
        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // Negative margins cancel body's 20dp side padding so the artwork spans the full width.
    artwork.setMargins(-dp(20), 0, -dp(20), dp(12));
    body.addView(scene, artwork);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration configuration) {
    // When a configuration change is delivered here instead of recreating the activity, reapplying
    // lets the system mode follow the new uiMode.
    super.onConfigurationChanged(configuration);
    applyAppearance();
  }

  private void applyAppearance() {
    // Falls back to "system" when no choice has been stored.
    String mode = getPreferences(MODE_PRIVATE).getString("appearance", MODES[0]);
    style = ScanStyle.resolve(mode, getResources().getConfiguration().uiMode);
    // Any style other than LIGHT counts as dark for the bar icons and the artwork.
    boolean light = style == ScanStyle.LIGHT;
    View root = getWindow().getDecorView();
    root.setBackgroundColor(style.page);
    WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(getWindow(), root);
    bars.setAppearanceLightStatusBars(light);
    bars.setAppearanceLightNavigationBars(light);
    getWindow().setStatusBarColor(style.page);
    getWindow().setNavigationBarColor(style.page);
    themes.setBackground(ScanStyle.box(themes, style.subtle, style.border));
    for (int i = 0; i < themes.getChildCount(); i++) {
      ImageButton choice = (ImageButton) themes.getChildAt(i);
      // Selection follows the stored mode, not the resolved style, so "system" stays highlighted
      // whether it resolves to light or dark.
      boolean selected = MODES[i].equals(mode);
      choice.setSelected(selected);
      choice.setColorFilter(selected ? style.ink : style.muted);
      choice.setBackground(
          selected ? ScanStyle.box(choice, style.panel, style.border) : null);
    }
    scene.setImageResource(light ? R.drawable.delta : R.drawable.delta_night);
    // Seven evenly spaced stops with only the first opaque fade the page colour into the artwork
    // over the top sixth of its height.
    scene.setForeground(
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {style.page, 0, 0, 0, 0, 0, 0}));
    paint(body);
  }

  private void paint(View view) {
    // EditText and Button both extend TextView, so they must be tested before the plain TextView
    // branch; other view groups are walked recursively.
    if (view instanceof EditText) {
      style.field((EditText) view);
    } else if (view instanceof Button) {
      style.button((Button) view, view.getTag() == Role.PRIMARY);
    } else if (view instanceof TextView) {
      ((TextView) view).setTextColor(view.getTag() == Role.MUTED ? style.muted : style.ink);
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) paint(group.getChildAt(i));
    }
  }

  /** Redraws the page list and control states from the batch. */
  private void render() {
    // Callbacks posted from the worker can arrive after onDestroy; returning here stops them
    // rebuilding views.
    if (closed) return;
    pages.removeAllViews();
    int deedNumber = 0;
    for (List<File> deed : batch.deeds) {
      LinearLayout heading = row(pages);
      label(
          heading,
          "Deed " + ++deedNumber + "   ·   " + deed.size() + (deed.size() == 1 ? " page" : " pages"),
          17);
      // Remove is offered only while another deed exists, so the batch keeps at least one deed.
      if (deed.isEmpty() && batch.deeds.size() > 1)
        button(heading, "Remove", false, v -> {
          // Identity comparison matters: removing by equals would match the first of several empty
          // deeds rather than this one.
          batch.deeds.removeIf(candidate -> candidate == deed);
          render();
        }).setEnabled(!busy);
      if (deed.isEmpty())
        label(pages, "Frame the whole sheet. Wait for the saved message, then turn the page.", 14);
      for (int i = 0; i < deed.size(); i++) pageRow(deed, i);
    }
    // Rows built after applyAppearance need the current style applied.
    paint(pages);
    scan.setEnabled(!busy && batch.current().size() < 60);
    // Import shares the scan button's state, so both stop at 60 pages in the current deed.
    pick.setEnabled(scan.isEnabled());
    add.setEnabled(!busy && !batch.current().isEmpty() && batch.deeds.size() < 15);
    // One empty deed anywhere in the batch blocks upload.
    upload.setEnabled(!busy && batch.deeds.stream().noneMatch(List::isEmpty));
    workspace.setEnabled(!busy);
    review.setVisibility(uploadedCase == null ? View.GONE : View.VISIBLE);
    review.setEnabled(!busy);
    for (EditText field : new EditText[] {name, origin, key, email, office})
      field.setEnabled(!busy);
  }

  /**
   * Each row captures its index at render time; every button re-renders after changing the deed,
   * so no stale index survives a click.
   */
  private void pageRow(List<File> deed, int index) {
    File page = deed.get(index);
    LinearLayout row = row(pages);
    ImageView thumbnail = new ImageView(this);
    thumbnail.setContentDescription("Preview page " + (index + 1));
    row.addView(thumbnail, dp(48), dp(64));
    // Decoding runs on the worker, so previews queue behind any running import or upload and may
    // appear late.
    worker.execute(
        () -> {
          Bitmap image = ScanBatch.decode(page, 180);
          runOnUiThread(() -> thumbnail.setImageBitmap(image));
        });
    thumbnail.setOnClickListener(
        view -> {
          ImageView enlarged = new ImageView(this);
          // The enlarged preview is decoded on the main thread when tapped.
          enlarged.setImageBitmap(ScanBatch.decode(page, 1800));
          new AlertDialog.Builder(this)
              .setView(enlarged)
              .setPositiveButton("Close", null)
              .show();
        });
    label(row, "  " + (index + 1) + "  ", 16);
    button(row, "↑", false, v -> {
      // The up button is enabled only for index above 0 and the down button only below the last
      // index, so these swaps stay in range.
      Collections.swap(deed, index, index - 1);
      render();
    }).setEnabled(!busy && index > 0);
    button(row, "↓", false, v -> {
      Collections.swap(deed, index, index + 1);
      render();
    }).setEnabled(!busy && index + 1 < deed.size());
    button(row, "Drop", false, v -> {
      // The removed file is passed to discard; if the deed empties and others remain it is removed
      // too, as the Remove button does.
      ScanBatch.discard(deed.remove(index));
      if (deed.isEmpty() && batch.deeds.size() > 1) batch.deeds.removeIf(candidate -> candidate == deed);
      render();
    }).setEnabled(!busy);
  }

  private void importImages(List<Uri> sources) {
    // The picker returns an empty list when the user cancels.
    if (sources.isEmpty()) return;
    // The whole selection is refused rather than cut down: 50 pages plus 11 selected is 61, above
    // 60.
    if (sources.size() + batch.current().size() > 60) {
      status.setText(R.string.too_many);
      return;
    }
    busy = true;
    render();
    worker.execute(
        () -> {
          // Collected as they arrive so a failure partway through can discard the pages already
          // imported.
          List<File> imported = new ArrayList<>();
          try {
            for (Uri source : sources) imported.add(batch.importImage(getContentResolver(), source));
            runOnUiThread(
                () -> {
                  // With the activity gone the imported files would be orphaned, so they are
                  // discarded.
                  if (closed) {
                    imported.forEach(ScanBatch::discard);
                    return;
                  }
                  // Pages join whichever deed batch.current() returns when this runs on the main
                  // thread.
                  batch.current().addAll(imported);
                  ready("Check page order before uploading.");
                });
          } catch (Exception e) {
            imported.forEach(ScanBatch::discard);
            runOnUiThread(() -> ready("Could not import the selection. Try JPEG images."));
          }
        });
  }

  /**
   * Shared exit from the busy state for imports and uploads.
   */
  private void ready(String message) {
    busy = false;
    status.setText(message);
    render();
  }

  private void openWorkspace(boolean uploaded) {
    String target;
    try {
      // For the uploaded case the stored origin is used, so the link targets the server that took
      // the upload even if the field has since been edited.
      target =
          ReviewLink.workspace(
              uploaded ? uploadedOrigin : origin.getText().toString(),
              uploaded ? uploadedCase : null,
              false);
    } catch (IllegalArgumentException invalid) {
      origin.setError("Enter your private HTTPS origin");
      return;
    }
    try {
      // The tab's toolbar takes the current style's panel colour.
      new CustomTabsIntent.Builder()
          .setShowTitle(true)
          .setDefaultColorSchemeParams(
              new CustomTabColorSchemeParams.Builder().setToolbarColor(style.panel).build())
          .build()
          .launchUrl(this, Uri.parse(target));
    } catch (ActivityNotFoundException missing) {
      status.setText("Install a trusted browser to open your office workspace.");
    }
  }

  private void submit() {
    String server;
    try {
      // The origin is checked first; an invalid one aborts before any other field is read.
      server = PrivateServer.origin(origin.getText().toString(), false);
    } catch (IllegalArgumentException invalid) {
      origin.setError("Enter your private HTTPS origin");
      return;
    }
    String reference = name.getText().toString().trim();
    String secret = key.getText().toString();
    String userEmail = email.getText().toString().trim();
    String selectedOffice = office.getText().toString().trim();
    // The trimmed reference must be 1 to 120 characters.
    if (reference.isEmpty() || reference.length() > 120) {
      name.setError("Use 1–120 characters");
      return;
    }
    if (secret.isEmpty()) {
      key.setError("Enter your password or local access key");
      return;
    }
    // The secret is already captured, so the field is cleared before the work starts.
    key.setText("");
    busy = true;
    status.setText(R.string.preparing);
    render();
    // All inputs are read on the main thread and passed as strings, so the worker never touches
    // views.
    worker.execute(
        () -> send(new ScanClient(server), server, reference, userEmail, secret, selectedOffice));
  }

  private void send(
      ScanClient client,
      String server,
      String reference,
      String userEmail,
      String secret,
      String officeReference) {
    // Starts empty so the finally block can iterate even when pack throws.
    List<File> packed = Collections.emptyList();
    // These flags record how far the sequence got; the generic catch uses them to pick its
    // message.
    boolean signedIn = false;
    boolean uploaded = false;
    try {
      packed = batch.pack();
      client.login(userEmail, secret, officeReference);
      signedIn = true;
      JSONObject accepted = client.upload(reference, packed);
      uploaded = true;
      String id = accepted.getString("id");
      // An id that yields an invalid link throws here and lands in the generic catch with uploaded
      // already true.
      ReviewLink.workspace(server, id, false); // Validates the review link for this case.
      packed.forEach(ScanBatch::discard); // Local copies are no longer needed once uploaded.
      runOnUiThread(
          () -> {
            if (closed) return;
            uploadedCase = id;
            uploadedOrigin = server;
            batch.clear();
            render();
          });
      // Polls while the status is "reading", passing the last rev each time; closing the activity
      // ends the loop early.
      while (!closed && accepted.getString("status").equals("reading")) {
        String progress =
            "Reading deeds · " + accepted.optInt("done") + " of " + accepted.getInt("count");
        runOnUiThread(() -> status.setText(progress));
        // The next response replaces accepted, so status, done, count and rev are all read from it
        // on the next pass.
        accepted = client.progress(id, accepted.getInt("rev"));
      }
      String outcome =
          accepted.getString("status").equals("error")
              ? "Reading failed. Check the case on your server."
              : "Ready for advocate review. Open the case on your server.";
      runOnUiThread(
          () -> {
            name.setText("");
            ready(outcome);
          });
    } catch (ScanClient.Rejected | ScanClient.SignInFailed rejected) {
      // Rejections from the server or sign-in show their own message.
      runOnUiThread(() -> ready(rejected.getMessage()));
    } catch (Exception local) {
      // E.g. a failure while polling after the upload was accepted reports that the upload
      // succeeded.
      String message =
          uploaded
              ? "Uploaded. Check progress on the server."
              : signedIn
                  ? "Connection interrupted. Check the server for this case before retrying."
                  : "Check the server address, connection and page files.";
      runOnUiThread(() -> ready(message));
    } finally {
      // Runs on every exit path, so packed files are also removed when sign-in or upload fails.
      packed.forEach(ScanBatch::discard);
      // Logout is attempted only after a successful login, and its errors are swallowed so they
      // cannot replace the outcome message.
      if (signedIn) {
        try {
          client.logout();
        } catch (Exception ignored) {
          // Logout failures are not reported.
        }
      }
    }
  }

  @Override protected void onDestroy() {
    closed = true;
    // Tasks already queued still run, including this clear, before shutdown lets the thread end;
    // no new tasks are accepted afterwards.
    worker.execute(batch::clear);
    worker.shutdown();
    super.onDestroy();
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding, e.g. 20dp at density 2.75 gives 55.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
  private LinearLayout row(LinearLayout parent) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    parent.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    return row;
  }
  private TextView label(LinearLayout parent, String value, int sizeSp) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sizeSp);
    // Text at 15sp or smaller is tagged muted; callers may clear the tag, as field does for
    // headings.
    if (sizeSp <= 15) view.setTag(Role.MUTED);
    view.setPadding(0, dp(8), 0, dp(8));
    parent.addView(view);
    return view;
  }
  private EditText field(String headingText) {
    EditText input = new EditText(this);
    input.setSingleLine();
    // State saving is off so field contents, the access key included, are not restored after
    // recreation.
    input.setSaveEnabled(false);
    input.setId(View.generateViewId());
    TextView heading = label(body, headingText, 14);
    heading.setLabelFor(input.getId());
    // Field headings drop the muted tag so paint gives them the ink colour.
    heading.setTag(null);
    heading.setTypeface(getResources().getFont(R.font.instrument_semibold));
    // The input is restyled every time its focus changes.
    input.setOnFocusChangeListener((view, focused) -> style.field(input));
    input.setMinimumHeight(dp(48));
    LinearLayout.LayoutParams layout =
        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    layout.bottomMargin = dp(8);
    body.addView(input, layout);
    return input;
  }
  private Button button(
      LinearLayout parent, String value, boolean primary, View.OnClickListener action) {
    Button control = ScanStyle.newButton(this);
    control.setText(value);
    if (primary) control.setTag(Role.PRIMARY);
    control.setOnClickListener(action);
    // In rows, buttons share the width equally through weight 1 with 3dp side margins; in vertical
    // parents they fill the width.
    boolean horizontal = parent.getOrientation() == LinearLayout.HORIZONTAL;
    LinearLayout.LayoutParams layout =
        new LinearLayout.LayoutParams(
            horizontal ? 0 : LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
            horizontal ? 1 : 0);
    int margin = horizontal ? dp(3) : 0;
    layout.setMargins(margin, dp(6), margin, dp(6));
    parent.addView(control, layout);
    return control;
  }
}
