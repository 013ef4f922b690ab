package org.syvator.scan.capture;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.syvator.scan.capture.PageGate.State;

public class PageGateTest {
  private final PageGate gate = new PageGate();
  private final double[] corners = {0.2, 0.1, 0.8, 0.1, 0.8, 0.9, 0.2, 0.9};

  private static byte[] ink(int from) {
    byte[] signature = new byte[40 * 54];
    Arrays.fill(signature, from, from + 300, (byte) -1);
    return signature;
  }

  /** Steady readings every 300 ms from start; returns the time of the one that captures. */
  private long holdUntilCapture(long start, double[] at, byte[] signature) {
    for (long now = start; now < start + 5000; now += 300) {
      State state = gate.observe(now, at, signature, true);
      if (state == State.CAPTURE) return now;
      assertEquals(State.STEADY, state);
    }
    throw new AssertionError("No capture");
  }

  @Test
  public void gateWaitsForAFocusedSteadyPageAndThenAFlip() {
    assertEquals(State.FIND_PAGE, gate.observe(1000, null, null, false));
    assertEquals(State.FOCUS, gate.observe(1100, corners, ink(0), false));
    // Six readings over at least 1650 ms: the seventh, at 1800 ms after the first, captures.
    assertEquals(1200 + 1800, holdUntilCapture(1200, corners, ink(0)));

    gate.saved(ink(0));
    assertEquals(State.FLIP, gate.observe(3300, corners, ink(0), true));
    // A turned page captures again, after its own hold.
    assertEquals(3600 + 1800, holdUntilCapture(3600, corners, ink(1000)));
  }

  @Test
  public void movementGapsAndResetsRestartTheHold() {
    gate.observe(1000, corners, ink(0), true);
    gate.observe(1300, corners, ink(0), true);
    double[] moved = corners.clone();
    moved[0] += 0.03;
    // The moved page anchors anew at 1600 ms.
    assertEquals(1600 + 1800, holdUntilCapture(1600, moved, ink(0)));

    gate.observe(4000, corners, ink(0), true);
    // 600 ms without a reading restarts the count at 4600 ms.
    assertEquals(4600 + 1800, holdUntilCapture(4600, corners, ink(0)));

    gate.observe(7000, corners, ink(0), true);
    gate.reset();
    assertEquals(7300 + 1800, holdUntilCapture(7300, corners, ink(0)));
  }
}
