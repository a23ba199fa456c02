/*
 * Stand-in for the maker's line type (net.doo.snap.lib.detector), which is not served: a segment
 * in 0..1 image coordinates.
 */
package net.doo.snap.lib.detector;

import android.graphics.PointF;

public class Line2D {
    private final PointF start;
    private final PointF end;

    public Line2D(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    public PointF getStart() {
        return start;
    }

    public PointF getEnd() {
        return end;
    }
}
