/*
 * Stand-in for the maker's camera view (net.doo.snap.camera), which drives the device camera and
 * is not served. It "opens" at once when attached. What it sees is the image file named by the
 * system property camera.scene (a blank grey image when unset): while attached it hands that image
 * as NV21 frames to its preview buffer's frame handlers, posted on the main looper at intervals
 * (never at once), and as JPEG bytes to the picture callbacks when a picture is taken.
 */
package net.doo.snap.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GalleroCameraView extends FrameLayout {
    public static final String SCENE_PROPERTY = "camera.scene";
    static final long FRAME_INTERVAL_MS = 500;
    private static final int BLANK_WIDTH = 640;
    private static final int BLANK_HEIGHT = 480;

    public interface CameraOpenCallback {
        void onCameraOpened();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] image, int imageOrientation);
    }

    private final PreviewBuffer previewBuffer = new PreviewBuffer();
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final List<CameraOpenCallback> openCallbacks = new CopyOnWriteArrayList<>();
    private final List<PictureCallback> pictureCallbacks = new CopyOnWriteArrayList<>();
    private CameraPreviewMode previewMode = CameraPreviewMode.FILL_IN;
    private boolean flash;
    private boolean opened;
    private Rect finderRect;
    private int finderInnerThresholdPx;
    private int finderOuterThresholdPx;
    private byte[] sceneJpeg;
    private PreviewBuffer.FrameHandler.Frame sceneFrame;

    /**
     * In this stub the preview frames are the same still image, sent every FRAME_INTERVAL_MS (500
     * ms) with orientation 0 and no visible rect, while the library's view delivers live frames
     * from the device camera.
     */
    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (!opened) {
                return;
            }
            PreviewBuffer.FrameHandler.Frame scene = scene();
            previewBuffer.dispatch(new PreviewBuffer.FrameHandler.Frame(scene.frame, scene.width, scene.height,
                    0, null, finderRect, finderInnerThresholdPx, finderOuterThresholdPx));
            mainThreadHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    public GalleroCameraView(Context context) {
        this(context, null);
    }

    public GalleroCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public PreviewBuffer getPreviewBuffer() {
        return previewBuffer;
    }

    public void addCameraOpenCallback(CameraOpenCallback callback) {
        openCallbacks.add(callback);
    }

    public void addPictureCallback(PictureCallback callback) {
        pictureCallbacks.add(callback);
    }

    public void setPreviewMode(CameraPreviewMode previewMode) {
        this.previewMode = previewMode;
    }

    public CameraPreviewMode getPreviewMode() {
        return previewMode;
    }

    /**
     * In this stub the flag is only stored and read back, and no camera light is switched, unlike
     * the library's view.
     */
    public void useFlash(boolean flash) {
        this.flash = flash;
    }

    public boolean isFlashEnabled() {
        return flash;
    }

    /** The finder that the frames carry, in frame pixels, with its tolerances. */
    public void setFinder(Rect finderRect, int innerThresholdPx, int outerThresholdPx) {
        this.finderRect = finderRect;
        this.finderInnerThresholdPx = innerThresholdPx;
        this.finderOuterThresholdPx = outerThresholdPx;
    }

    /** The size of the frames, known once the scene is loaded. */
    public int getFrameWidth() {
        return scene().width;
    }

    public int getFrameHeight() {
        return scene().height;
    }

    /** Hands the scene as a JPEG to the picture callbacks, on the main looper. */
    public void takePicture() {
        // The picture is the scene image with orientation 0, not a photo taken by the device
        // camera as in the library's view.
        mainThreadHandler.post(() -> {
            byte[] jpeg = sceneJpeg();
            for (PictureCallback callback : pictureCallbacks) {
                callback.onPictureTaken(jpeg, 0);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        opened = true;
        for (CameraOpenCallback callback : openCallbacks) {
            callback.onCameraOpened();
        }
        mainThreadHandler.postDelayed(frameTask, FRAME_INTERVAL_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        opened = false;
        mainThreadHandler.removeCallbacks(frameTask);
        super.onDetachedFromWindow();
    }

    private synchronized byte[] sceneJpeg() {
        if (sceneJpeg == null) {
            String path = System.getProperty(SCENE_PROPERTY);
            if (path != null && !path.isEmpty()) {
                try {
                    sceneJpeg = Files.readAllBytes(Paths.get(path));
                } catch (IOException e) {
                    throw new IllegalStateException("camera.scene can't be read: " + path, e);
                }
            } else {
                Bitmap blank = Bitmap.createBitmap(BLANK_WIDTH, BLANK_HEIGHT, Bitmap.Config.ARGB_8888);
                blank.eraseColor(Color.GRAY);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                blank.compress(Bitmap.CompressFormat.JPEG, 90, out);
                sceneJpeg = out.toByteArray();
            }
        }
        return sceneJpeg;
    }

    private synchronized PreviewBuffer.FrameHandler.Frame scene() {
        if (sceneFrame == null) {
            byte[] jpeg = sceneJpeg();
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            int width = bitmap.getWidth() & ~1;
            int height = bitmap.getHeight() & ~1;
            sceneFrame = new PreviewBuffer.FrameHandler.Frame(toNV21(bitmap, width, height), width, height,
                    0, null, null, 0, 0);
        }
        return sceneFrame;
    }

    /** Converts the bitmap to NV21: a full-size luminance plane, then interleaved V/U at half size. */
    static byte[] toNV21(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uvIndex = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                nv21[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    nv21[uvIndex++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uvIndex++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
