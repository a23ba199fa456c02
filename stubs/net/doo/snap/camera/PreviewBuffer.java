/*
 * Stand-in for the maker's preview buffer (net.doo.snap.camera), which is not served: hands each
 * preview frame of the camera stand-in to its frame handlers.
 */
package net.doo.snap.camera;

import android.graphics.Rect;
import android.graphics.RectF;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PreviewBuffer {
    private final List<FrameHandler> frameHandlers = new CopyOnWriteArrayList<>();

    public void addFrameHandler(FrameHandler frameHandler) {
        frameHandlers.add(frameHandler);
    }

    void dispatch(FrameHandler.Frame frame) {
        for (FrameHandler handler : frameHandlers) {
            handler.handleFrame(frame);
        }
    }

    public interface FrameHandler {
        boolean handleFrame(Frame frame);

        /** One NV21 preview frame, with the finder and visible areas of the view it was shown in. */
        class Frame {
            public final byte[] frame;
            public final int width;
            public final int height;
            public final int frameOrientation;
            /** The visible part of the frame in 0..1 coordinates, or null for all of it. */
            public final RectF visibleRect;
            /** The finder in frame pixels, or null when the view shows no finder. */
            public final Rect finderRect;
            public final int finderInnerThresholdPx;
            public final int finderOuterThresholdPx;

            public Frame(byte[] frame, int width, int height, int frameOrientation, RectF visibleRect,
                         Rect finderRect, int finderInnerThresholdPx, int finderOuterThresholdPx) {
                this.frame = frame;
                this.width = width;
                this.height = height;
                this.frameOrientation = frameOrientation;
                this.visibleRect = visibleRect;
                this.finderRect = finderRect;
                this.finderInnerThresholdPx = finderInnerThresholdPx;
                this.finderOuterThresholdPx = finderOuterThresholdPx;
            }
        }
    }
}
