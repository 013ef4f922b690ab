/*
 * Turns a stream of per-frame readings into one status each and signals when to take a picture.
 * Each observe call either drops progress, on a time gap, no page, blur or a match with the last
 * saved shot, or counts a steady reading against anchored corners and ink. FLIP depends on saved
 * being called after a shot is stored. The gate's lock guards all state, so readings and saves can
 * come from different threads.
 */
package org.syvator.scan.capture;

/**
 * Decides when to shoot from a stream of page readings. The quiet window
 * works on the readings' own clock.
 *
 * A shutter fires only after the page corners AND the ink signature have held
 * steady for {@link #HOLD_MS} of stream time across at least six readings.
 * A page that is still the same as the one just saved is reported as
 * {@link State#FLIP} until it changes.
 */
final class PageGate {

    /** What the gate reports for one reading. */
    enum State {
        FIND_PAGE,
        FOCUS,
        STEADY,
        FLIP,
        CAPTURE
    }

    /** Corner change allowed to count as still, normalized to the frame. */
    private static final double MOVE_THRESHOLD = 0.017;
    /** Ink change allowed to count as still, as a fraction of ink pixels. */
    private static final double INK_THRESHOLD = 0.06;
    private static final long HOLD_MS = 1650;
    /**
     * Readings further apart than this, or out of order, restart the
     * countdown.
     */
    private static final long MAX_GAP_MS = 500;

    private long previous;
    private long since;
    private int samples;
    private double[] anchor;
    private byte[] first;
    private byte[] lastShot;

    synchronized State observe(long now, double[] corners, byte[] signature, boolean sharp) {
        // previous starts at 0, so the first reading normally resets; reset leaves previous and
        // lastShot untouched.
        if (now - previous > MAX_GAP_MS || now < previous) reset();
        previous = now;
        if (corners == null || signature == null) {
            reset();
            return State.FIND_PAGE;
        }
        if (!sharp) {
            reset();
            return State.FOCUS;
        }
        // This bar is looser than INK_THRESHOLD: a page 7.5% off the anchor restarts the
        // countdown, yet it still reads FLIP while within 9.5% of the last shot.
        if (lastShot != null && difference(lastShot, signature) < 0.095) {
            reset();
            return State.FLIP;
        }
        // A null anchor forces re-anchoring, which also keeps moved() from reading a null anchor;
        // the anchoring reading itself counts as sample one.
        if (anchor == null || moved(corners)
                || difference(first, signature) > INK_THRESHOLD) {
            since = now;
            samples = 0;
            anchor = corners.clone();
            first = signature;
        }
        samples++;
        // At 333 ms intervals, the sixth sample lands at 1,665 ms and captures. At 100 ms
        // intervals, six samples arrive early and capture waits for the reading at 1,700 ms.
        if (samples < 6 || now - since < HOLD_MS) return State.STEADY;
        reset();
        return State.CAPTURE;
    }

    /** Records the signature of the page just saved. */
    synchronized void saved(byte[] signature) {
        lastShot = signature;
        reset();
    }

    /** Restarts the steadiness countdown. */
    synchronized void reset() {
        samples = 0;
        anchor = null;
    }

    private boolean moved(double[] corners) {
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(corners[i] - anchor[i]) > MOVE_THRESHOLD) return true;
        }
        return false;
    }

    /**
     * Returns the share of differing cells among cells inked in either signature, so blank paper
     * doesn't dilute a change: 15 differing of 200 inked gives 0.075, and two blank signatures
     * give 0. The loop runs over first's length, so second must be at least as long.
     */
    static double difference(byte[] first, byte[] second) {
        int changed = 0;
        int count = 0;
        for (int i = 0; i < first.length; i++) {
            if (first[i] != second[i]) changed++;
            if (first[i] != 0 || second[i] != 0) count++;
        }
        return changed / (double) Math.max(1, count);
    }
}
