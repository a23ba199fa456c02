/*
 * Stand-in for the maker's contour detector (net.doo.snap.lib.detector), which is not served.
 * A small working detector: the page is the bounding quadrilateral of the region that stands out
 * from the image border (by luminance), searched within the rect of interest. Its size score (the
 * share of the searched area it covers, 0..100) and angle score (100: the quadrilateral has right
 * angles) are checked against the accepted scores, and its aspect ratio against the required ones.
 * A dark image is too dark; a region that stands out but does not fill its bounds is too noisy.
 */
package net.doo.snap.lib.detector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In this stub the page is always the axis-aligned bounding rectangle of the region that stands
 * out from the border, where the library's detector finds the page's own quadrilateral contour.
 */
public class ContourDetector {
    private static final int CONTRAST = 40;
    private static final int DARK = 30;
    private static final int SAMPLES = 200;
    private static final double MIN_COVERAGE = 0.5;
    private static final double ASPECT_TOLERANCE = 0.1;
    private static final double ANGLE_SCORE = 100.0;

    private double acceptedSizeScore = 20.0;
    private double acceptedAngleScore = 75.0;
    private List<PageAspectRatio> requiredAspectRatios = Collections.emptyList();
    private RectF rectOfInterest = new RectF(0f, 0f, 1f, 1f);
    private List<PointF> polygonF = Collections.emptyList();
    private double detectionScore;
    private List<Line2D> horizontalLines = Collections.emptyList();
    private List<Line2D> verticalLines = Collections.emptyList();

    public void setAcceptedSizeScore(double acceptedSizeScore) {
        this.acceptedSizeScore = acceptedSizeScore;
    }

    public void setAcceptedAngleScore(double acceptedAngleScore) {
        this.acceptedAngleScore = acceptedAngleScore;
    }

    public void setRequiredAspectRatios(List<PageAspectRatio> requiredAspectRatios) {
        this.requiredAspectRatios = requiredAspectRatios;
    }

    public void setRectOfInterest(RectF rectOfInterest) {
        this.rectOfInterest = rectOfInterest;
    }

    /** Polygon of the last detection in 0..1 coordinates (clockwise from the top-left corner). */
    public List<PointF> getPolygonF() {
        return polygonF;
    }

    public double getDetectionScore() {
        return detectionScore;
    }

    public List<Line2D> getHorizontalLines() {
        return horizontalLines;
    }

    public List<Line2D> getVerticalLines() {
        return verticalLines;
    }

    /** Detects on an NV21 frame: its first width * height bytes are the luminance. */
    public DetectionResult detect(byte[] nv21, int width, int height) {
        int[] luminance = new int[width * height];
        for (int i = 0; i < luminance.length; i++) {
            luminance[i] = nv21[i] & 0xff;
        }
        return detect(luminance, width, height);
    }

    /** Detects on an encoded (JPEG) image. */
    public DetectionResult detect(byte[] image) {
        return detect(BitmapFactory.decodeByteArray(image, 0, image.length));
    }

    /** Detects on an image file; null when the file can't be decoded. */
    public DetectionResult detect(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : detect(bitmap);
    }

    /** Crops the encoded image to the polygon's bounds. */
    public Bitmap processImageF(byte[] image, List<PointF> polygon, int flags) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        float left = 1f, top = 1f, right = 0f, bottom = 0f;
        for (PointF p : polygon) {
            left = Math.min(left, p.x);
            top = Math.min(top, p.y);
            right = Math.max(right, p.x);
            bottom = Math.max(bottom, p.y);
        }
        int x = clamp((int) (left * bitmap.getWidth()), 0, bitmap.getWidth() - 1);
        int y = clamp((int) (top * bitmap.getHeight()), 0, bitmap.getHeight() - 1);
        int w = clamp((int) (right * bitmap.getWidth()) - x, 1, bitmap.getWidth() - x);
        int h = clamp((int) (bottom * bitmap.getHeight()) - y, 1, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    private DetectionResult detect(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
        }
        return detect(pixels, width, height);
    }

    private DetectionResult detect(int[] luminance, int width, int height) {
        polygonF = Collections.emptyList();
        horizontalLines = Collections.emptyList();
        verticalLines = Collections.emptyList();
        detectionScore = 0.0;

        int x0 = clamp((int) (rectOfInterest.left * width), 0, width - 1);
        int y0 = clamp((int) (rectOfInterest.top * height), 0, height - 1);
        int x1 = clamp((int) (rectOfInterest.right * width), x0 + 1, width);
        int y1 = clamp((int) (rectOfInterest.bottom * height), y0 + 1, height);
        int step = Math.max(1, Math.max(x1 - x0, y1 - y0) / SAMPLES);

        long borderSum = 0;
        int borderCount = 0;
        for (int x = x0; x < x1; x += step) {
            borderSum += luminance[y0 * width + x] + luminance[(y1 - 1) * width + x];
            borderCount += 2;
        }
        for (int y = y0; y < y1; y += step) {
            borderSum += luminance[y * width + x0] + luminance[y * width + x1 - 1];
            borderCount += 2;
        }
        int border = (int) (borderSum / borderCount);
        long sum = 0;
        int count = 0;
        for (int y = y0; y < y1; y += step) {
            for (int x = x0; x < x1; x += step) {
                sum += luminance[y * width + x];
                count++;
            }
        }
        if (sum / count < DARK) {
            return DetectionResult.ERROR_TOO_DARK;
        }

        int left = x1, top = y1, right = -1, bottom = -1;
        for (int y = y0; y < y1; y += step) {
            for (int x = x0; x < x1; x += step) {
                if (Math.abs(luminance[y * width + x] - border) > CONTRAST) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < left || bottom < top) {
            return DetectionResult.ERROR_NOTHING_DETECTED;
        }
        int standing = 0, samples = 0;
        for (int y = top; y <= bottom; y += step) {
            for (int x = left; x <= right; x += step) {
                samples++;
                if (Math.abs(luminance[y * width + x] - border) > CONTRAST) standing++;
            }
        }
        // A scattered region (noise, text) does not fill its own bounds: no page.
        if ((double) standing / samples < MIN_COVERAGE) {
            return DetectionResult.ERROR_TOO_NOISY;
        }
        right = Math.min(right + step, x1);
        bottom = Math.min(bottom + step, y1);

        float l = (float) left / width, t = (float) top / height;
        float r = (float) right / width, b = (float) bottom / height;
        List<PointF> polygon = new ArrayList<>();
        polygon.add(new PointF(l, t));
        polygon.add(new PointF(r, t));
        polygon.add(new PointF(r, b));
        polygon.add(new PointF(l, b));
        polygonF = polygon;
        horizontalLines = lines(new PointF(l, t), new PointF(r, t), new PointF(l, b), new PointF(r, b));
        verticalLines = lines(new PointF(l, t), new PointF(l, b), new PointF(r, t), new PointF(r, b));

        double sizeScore = 100.0 * (right - left) * (bottom - top) / ((double) (x1 - x0) * (y1 - y0));
        detectionScore = sizeScore;
        if (sizeScore < acceptedSizeScore) {
            return DetectionResult.OK_BUT_TOO_SMALL;
        }
        // ANGLE_SCORE is fixed at 100 in this stub, so this check fails only when the accepted
        // angle score is set above 100, while the library's detector scores the polygon's real
        // corner angles.
        if (ANGLE_SCORE < acceptedAngleScore) {
            return DetectionResult.OK_BUT_BAD_ANGLES;
        }
        if (!matchesAspectRatio((double) (right - left) / (bottom - top))) {
            return DetectionResult.OK_BUT_BAD_ASPECT_RATIO;
        }
        return DetectionResult.OK;
    }

    private boolean matchesAspectRatio(double ratio) {
        if (requiredAspectRatios == null || requiredAspectRatios.isEmpty()) {
            return true;
        }
        for (PageAspectRatio required : requiredAspectRatios) {
            double expected = required.getWidth() / required.getHeight();
            if (Math.abs(ratio - expected) <= ASPECT_TOLERANCE * expected) {
                return true;
            }
        }
        return false;
    }

    private static List<Line2D> lines(PointF a, PointF b, PointF c, PointF d) {
        List<Line2D> lines = new ArrayList<>();
        lines.add(new Line2D(a, b));
        lines.add(new Line2D(c, d));
        return lines;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
