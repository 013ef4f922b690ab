/*
 * Checks that PrivateServer.origin normalises good addresses and refuses the rest, that
 * ReviewLink.workspace builds case links, and that ScanStyle.resolve picks the style from the
 * stored choice or else the night-mode bit.
 */
package org.syvator.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.res.Configuration;

import org.junit.Test;

public class PrivateServerTest {
  @Test
  public void originAcceptsPrivateHttpsAddresses() {
    // Surrounding spaces are trimmed, the scheme and host are lowercased, and the single trailing
    // "/" is dropped.
    assertEquals("https://review.office.example", PrivateServer.origin("  HTTPS://Review.Office.Example/ ", false));
    assertEquals("https://localhost:8443", PrivateServer.origin("https://localhost:8443", false));
    assertEquals("http://review.lan", PrivateServer.origin("http://review.lan", true));
    assertEquals("https://a.example/#case=0123456789abcdef01234567",
        ReviewLink.workspace("https://a.example", "0123456789abcdef01234567", false));
  }

  @Test
  public void originRefusesEverythingElse() {
    for (String address : new String[] {"", "   ", "review.office.example", "http://a.example",
        "ftp://a.example", "https://", "https://user@a.example", "https://a.example/cases",
        "https://a.example/?q=1", "https://a.example/#x", "https://a b.example", "https:a.example"}) {
      assertThrows(address, IllegalArgumentException.class, () -> PrivateServer.origin(address, false));
    }
    // A case ID that is not 24 lowercase hex digits is refused.
    assertThrows(IllegalArgumentException.class, () -> ReviewLink.workspace("https://a.example", "CASE", false));
  }

  @Test
  public void styleFollowsTheChoiceThenTheSystemNightMode() {
    int night = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
    int day = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_NO;
    // An explicit dark or light choice wins over the system mode; "system" and null follow the
    // night bit.
    assertSame(ScanStyle.DARK, ScanStyle.resolve("dark", day));
    assertSame(ScanStyle.LIGHT, ScanStyle.resolve("light", night));
    assertSame(ScanStyle.DARK, ScanStyle.resolve("system", night));
    assertSame(ScanStyle.LIGHT, ScanStyle.resolve(null, day));
  }
}
