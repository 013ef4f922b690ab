/*
 * Tests ScanBatch on the app cache directory: imports that refuse file URIs and oversized streams,
 * decoding that halves the size until it fits, packing one PDF per deed, and refusing missing or
 * oversized pages. Each failure path is checked for files left behind.
 */
package org.syvator.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanBatchTest {
  private final File cache = RuntimeEnvironment.getApplication().getCacheDir();
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
  private final ScanBatch batch = new ScanBatch(cache);

  @Test
  public void importRefusesOtherSchemesAndOversizedFilesLeavingNothing() throws Exception {
    assertThrows(IOException.class, () -> batch.importImage(resolver, Uri.fromFile(new File(cache, "x.jpg"))));
    Uri huge = Uri.parse("content://photos/huge");
    shadowOf(resolver).registerInputStream(huge, new InputStream() {
      // 64 × 1024 × 1024 + 1 = 67,108,865 zero bytes, one byte over 64 MiB, so the copy fails only
      // at the very end. The empty cache asserted afterwards shows the partly written copy was
      // removed.
      private long left = 64L * 1024 * 1024 + 1;

      @Override
      public int read() {
        return left-- > 0 ? 0 : -1;
      }

      @Override
      public int read(byte[] buffer, int offset, int length) {
        // The bulk read hands out at most what is left, and returns -1 once the count reaches
        // zero.
        int read = (int) Math.min(length, left);
        left -= read;
        return read > 0 ? read : -1;
      }
    });
    assertThrows(IOException.class, () -> batch.importImage(resolver, huge));
    assertEquals(0, cache.list().length);
  }

  @Test
  public void decodeSamplesDownUntilTheLongestEdgeFits() throws Exception {
    File photo = MainActivityTest.photo("big.jpg", 1000, 500, false);
    // Traced for a 1000-pixel width: with a limit of 300, 1000 and then 500 are too wide, and 250
    // fits; with a limit of 500, one halving to 500 fits.
    assertEquals(250, ScanBatch.decode(photo, 300).getWidth());
    assertEquals(500, ScanBatch.decode(photo, 500).getWidth());
  }

  @Test
  public void packWritesOnePdfPerDeed() throws Exception {
    batch.current().add(MainActivityTest.photo("a.jpg", 300, 400, false));
    batch.current().add(MainActivityTest.photo("b.jpg", 400, 300, false));
    // The second deed is added straight to deeds, next to the two pages in current().
    batch.deeds.add(new java.util.ArrayList<>(List.of(MainActivityTest.photo("c.jpg", 300, 400, false))));
    List<File> pdfs = batch.pack();
    assertEquals(2, pdfs.size());
    for (int deed = 0; deed < 2; deed++) {
      String pdf = new String(Files.readAllBytes(pdfs.get(deed).toPath()), StandardCharsets.ISO_8859_1);
      assertTrue(pdf.startsWith("%PDF-1.4\n") && pdf.endsWith("%%EOF\n"));
      // Deed 0 holds two pages and deed 1 holds one, so the page counts are 2 and 1.
      assertTrue(pdf.contains("/Type /Pages /Count " + (2 - deed)));
      // startxref points at the cross-reference table.
      Matcher start = Pattern.compile("startxref\n(\\d+)").matcher(pdf);
      assertTrue(start.find());
      assertTrue(pdf.startsWith("xref\n", Integer.parseInt(start.group(1))));
    }
  }

  @Test
  public void packRefusesMissingPagesAndMoreThan64MiB() throws Exception {
    File page = MainActivityTest.photo("a.jpg", 300, 400, false);
    batch.current().add(page);
    // The second deed names a file that does not exist, and pack stops with "Missing scan".
    batch.deeds.add(new java.util.ArrayList<>(List.of(new File(cache, "gone.jpg"))));
    assertEquals("Missing scan", assertThrows(IOException.class, batch::pack).getMessage());
    batch.deeds.remove(1);
    try (RandomAccessFile grow = new RandomAccessFile(page, "rw")) {
      // Growing the page to 65 MiB pushes the deed over 64 MiB. pack throws the same Rejected
      // error as an HTTP 413 from the server, and no .pdf file is left in the cache.
      grow.setLength(65L * 1024 * 1024);
    }
    assertEquals(new ScanClient.Rejected(413).getMessage(),
        assertThrows(ScanClient.Rejected.class, batch::pack).getMessage());
    assertFalse(cache.list((folder, name) -> name.endsWith(".pdf")).length > 0);
  }
}
