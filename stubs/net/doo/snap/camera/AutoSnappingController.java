/*
 * Stand-in for the maker's auto-snapping controller (net.doo.snap.camera), which is not served:
 * the state that a detection handler reads, and a snap that takes the camera stand-in's picture.
 */
package net.doo.snap.camera;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import net.doo.snap.util.log.Logger;
import net.doo.snap.util.log.LoggerProvider;

public class AutoSnappingController {
    private static final long MAX_CAPTURE_INTERVAL_MS = 3000;

    protected final Logger logger = LoggerProvider.getLogger();
    protected final AtomicBoolean capturing = new AtomicBoolean(true);
    protected final AtomicLong captureInterval = new AtomicLong(MAX_CAPTURE_INTERVAL_MS / 2);
    protected final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    protected long lastCapture = 0L;
    protected boolean ignoreBadAspectRatio = false;
    private final GalleroCameraView cameraView;

    public AutoSnappingController(GalleroCameraView cameraView, PreviewBuffer.FrameHandler frameHandler) {
        this.cameraView = cameraView;
    }

    public void setEnabled(boolean enabled) {
        capturing.set(enabled);
        lastCapture = 0L;
    }

    /** 0..1: the higher, the shorter the steady time before a snap. */
    public void setSensitivity(float sensitivity) {
        float clamped = Math.max(0f, Math.min(1f, sensitivity));
        captureInterval.set((long) ((1f - clamped) * MAX_CAPTURE_INTERVAL_MS));
    }

    public void setIgnoreBadAspectRatio(boolean ignoreBadAspectRatio) {
        this.ignoreBadAspectRatio = ignoreBadAspectRatio;
    }

    protected void onDetectionOK(List<PointF> polygon) {
        if (capturing.get()) {
            cameraView.takePicture();
        }
    }
}
