/*
 * Writes a PDF 1.4 file in which each page shows one JPEG, embedded unchanged with the DCTDecode
 * filter. Objects are numbered in the order they are written: 1 is the catalog, 2 is the page
 * tree, and each page then adds three objects for the page, the image and the content stream. The
 * byte offset of each object is recorded so that render can end the file with the cross-reference
 * table and trailer.
 */
package org.syvator.scan;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Writes one complete JPEG-backed PDF. */
final class ScanPdf {
  static final class Page {
    final File jpeg;
    final int width;
    final int height;

    Page(File jpeg, int width, int height) {
      this.jpeg = jpeg;
      this.width = width;
      this.height = height;
    }
  }

  private final DataOutputStream out;
  /**
   * Entry i holds the byte offset of object i + 1.
   */
  private final List<Integer> offsets = new ArrayList<>();

  private ScanPdf(OutputStream output) {
    out = new DataOutputStream(new BufferedOutputStream(output));
  }

  /** Writes {@code pages} to {@code target} as one PDF. */
  static void write(File target, List<Page> pages) throws IOException {
    // Accepts 1 to 60 pages.
    if (pages.isEmpty() || pages.size() > 60) throw new IOException("Invalid page count");
    try (var output = Files.newOutputStream(target.toPath())) {
      new ScanPdf(output).render(pages);
    }
  }

  private void text(String value) throws IOException {
    out.write(value.getBytes(StandardCharsets.US_ASCII));
  }

  private void object(String value) throws IOException {
    // out.size() counts the bytes written so far, which is this object's offset.
    offsets.add(out.size());
    text(offsets.size() + " 0 obj\n" + value + "\n");
  }

  private void render(List<Page> pages) throws IOException {
    text("%PDF-1.4\n");
    object("<< /Type /Catalog /Pages 2 0 R >>\nendobj");
    var kids = new StringBuilder();
    // Page objects are 3, 6, 9 and so on, because each page takes three object numbers.
    for (int i = 0; i < pages.size(); i++) kids.append(3 + i * 3).append(" 0 R ");
    object("<< /Type /Pages /Count " + pages.size() + " /Kids [" + kids + "] >>\nendobj");
    for (var page : pages) {
      // Two objects exist before the first page, giving 3; five exist before the second, giving 6.
      int pageObject = 3 + offsets.size() - 2;
      // The longest edge becomes 842 points with integer division; a 3000 by 4000 image gives a
      // 631 by 842 page.
      int scale = Math.max(page.width, page.height);
      int displayWidth = page.width * 842 / scale;
      int displayHeight = page.height * 842 / scale;
      object(
          "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "
              + displayWidth
              + " "
              + displayHeight
              + "] /Resources << /XObject << /Scan "
              + (pageObject + 1)
              + " 0 R >> >> /Contents "
              + (pageObject + 2)
              + " 0 R >>\nendobj");
      // The image object ends in "stream" plus the newline that object adds, after which the raw
      // JPEG bytes follow; Length is the file size.
      object(
          "<< /Type /XObject /Subtype /Image /Width "
              + page.width
              + " /Height "
              + page.height
              + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length "
              + page.jpeg.length()
              + " >>\nstream");
      Files.copy(page.jpeg.toPath(), out);
      text("\nendstream\nendobj\n");
      // The cm matrix stretches the unit-square image over the whole page.
      var contents =
          "q "
              + displayWidth
              + " 0 0 "
              + displayHeight
              + " 0 0 cm /Scan Do Q\n";
      object("<< /Length " + contents.length() + " >>\nstream\n" + contents + "endstream\nendobj");
    }
    // Start of the cross-reference table, which startxref points to.
    int xref = out.size();
    text("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
    // Each entry is 20 bytes: a 10-digit offset, generation 0 and "n".
    for (int offset : offsets) text(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
    text(
        "trailer\n<< /Size "
            + (offsets.size() + 1)
            + " /Root 1 0 R >>\nstartxref\n"
            + xref
            + "\n%%EOF\n");
    // The buffered stream is flushed but not closed; write closes the underlying file stream.
    out.flush();
  }
}
