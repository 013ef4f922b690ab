/*
 * Holds the scanned pages of a batch as lists of JPEG files in the cache directory, one list per
 * deed, and creates, deletes and packs those files. importImage copies a picked content URI,
 * downsamples it, rotates it by its EXIF orientation and rewrites it as a JPEG page. pack turns
 * each deed into one PDF through ScanPdf.write and deletes every PDF it made if any step fails.
 * Failed imports delete their own temporary files, and clear deletes every page.
 */
package org.syvator.scan;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Temporary collection of deeds and their scanned pages. */
final class ScanBatch {
  /**
   * Cap of 64 MiB on the bytes copied from a picked image.
   */
  private static final long MAX_IMPORT = 64L * 1024 * 1024;

  /**
   * Always holds at least one deed, because the constructor and clear both add an empty one;
   * current relies on this.
   */
  final List<List<File>> deeds = new ArrayList<>();
  private final File cache;

  ScanBatch(File cache) {
    this.cache = cache;
    deeds.add(new ArrayList<>());
  }

  List<File> current() {
    return deeds.get(deeds.size() - 1);
  }

  /**
   * If the file cannot be deleted now, it is scheduled for deletion when the JVM exits.
   */
  static void discard(File file) {
    if (file.exists() && !file.delete()) file.deleteOnExit();
  }

  void clear() {
    for (var deed : deeds) for (var page : deed) discard(page);
    deeds.clear();
    deeds.add(new ArrayList<>());
  }

  /**
   * A bounds-only pass reads the size, then inSampleSize doubles until the longest edge fits: for
   * a 10000 px edge and a 4096 limit, 1 and 2 fail and 4 passes, so about 2500 px are decoded.
   */
  static Bitmap decode(File file, int maximum_edge) {
    var options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), options);
    options.inJustDecodeBounds = false;
    options.inSampleSize = 1;
    while (Math.max(options.outWidth, options.outHeight) > options.inSampleSize * maximum_edge) {
      options.inSampleSize *= 2;
    }
    return BitmapFactory.decodeFile(file.getPath(), options);
  }

  /** Copies a picked image, applies its EXIF orientation and stores it as a JPEG page. */
  File importImage(ContentResolver resolver, Uri uri) throws IOException {
    // Only content URIs are accepted; any other scheme fails before a temporary file is created.
    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) throw new IOException();
    File raw = File.createTempFile("scan-", ".tmp", cache);
    File scanPage = null;
    Bitmap decoded = null;
    Bitmap source = null;
    try {
      scanPage = File.createTempFile("scan-", ".jpg", cache);
      try (var input = resolver.openInputStream(uri)) {
        if (input == null) throw new IOException();
        try (var output = Files.newOutputStream(raw.toPath())) {
          var buffer = new byte[64 * 1024];
          long copied = 0;
          for (int read; (read = input.read(buffer)) != -1; ) {
            copied += read;
            // The total is checked before each write, so no more than 64 MiB reaches the raw file.
            if (copied > MAX_IMPORT) throw new IOException();
            output.write(buffer, 0, read);
          }
        }
      }
      decoded = decode(raw, 4096);
      if (decoded == null) throw new IOException();
      // EXIF is read from the raw copy, because the decoded bitmap carries no orientation.
      int orientation =
          new ExifInterface(raw.getPath())
              .getAttributeInt(
                  ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      var transform = new Matrix();
      switch (orientation) {
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.setScale(-1, 1);
        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> transform.setScale(1, -1);
        case ExifInterface.ORIENTATION_ROTATE_90 -> transform.setRotate(90);
        case ExifInterface.ORIENTATION_ROTATE_180 -> transform.setRotate(180);
        case ExifInterface.ORIENTATION_ROTATE_270 -> transform.setRotate(270);
        // Transpose and transverse are a 90 or 270 degree rotation followed by a horizontal
        // mirror.
        case ExifInterface.ORIENTATION_TRANSPOSE -> {
          transform.setRotate(90);
          transform.postScale(-1, 1);
        }
        case ExifInterface.ORIENTATION_TRANSVERSE -> {
          transform.setRotate(270);
          transform.postScale(-1, 1);
        }
        default -> {}
      }
      // createBitmap may return the same instance for an identity matrix, so the decoded bitmap is
      // recycled only when a new one was made.
      source = Bitmap.createBitmap(
          decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), transform, true);
      if (source != decoded) decoded.recycle();
      // Cleared so that the finally block does not recycle it a second time.
      decoded = null;
      try (var output = Files.newOutputStream(scanPage.toPath())) {
        if (!source.compress(Bitmap.CompressFormat.JPEG, 94, output)) throw new IOException();
      }
      source.recycle();
      source = null;
      discard(raw);
      raw = null;
      return scanPage;
    } catch (IOException | RuntimeException error) {
      if (scanPage != null) discard(scanPage);
      throw error;
    } finally {
      if (source != null) source.recycle();
      if (decoded != null) decoded.recycle();
      if (raw != null) discard(raw);
    }
  }

  /**
   * Writes one PDF per deed, in deed order. Every deed needs 1 to 60 pages, or ScanPdf.write
   * throws and all PDFs made so far are deleted.
   */
  List<File> pack() throws IOException {
    var pdfs = new ArrayList<File>();
    try {
      long total = 0;
      for (var deed : deeds) {
        var pages = new ArrayList<ScanPdf.Page>();
        for (var page : deed) {
          var bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(page.getPath(), bounds);
          // A page whose size cannot be read stops the whole pack.
          if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Missing scan");
          }
          pages.add(new ScanPdf.Page(page, bounds.outWidth, bounds.outHeight));
        }
        var pdf = File.createTempFile("scan-", ".pdf", cache);
        // The file is recorded before it is written, so a PDF that fails halfway is deleted too.
        pdfs.add(pdf);
        ScanPdf.write(pdf, pages);
        total += pdf.length();
        // The running total of all PDFs is held to 64 MiB and reports the same 413 message the
        // server would send.
        if (total > 64L * 1024 * 1024) throw new ScanClient.Rejected(413);
      }
      return pdfs;
    } catch (IOException | RuntimeException error) {
      for (var created : pdfs) discard(created);
      throw error;
    }
  }
}
