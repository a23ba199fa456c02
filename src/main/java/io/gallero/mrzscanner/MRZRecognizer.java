/*
 * Exposes MRZ recognition over YUV, BGR, JPEG, NV21 and Bitmap input by forwarding each public
 * call to one static native method and logging its duration. The constructor passes the tess data
 * path and cascade file path to native ctor, after the static initializer has already loaded the
 * native libraries. Each public method measures wall-clock milliseconds around its native call and
 * logs seconds from a finally block, so the log line appears even when the call throws. The two
 * area methods unpack a Rect into left, top, width and height, and pass a detectMRZ flag through
 * unchanged.
 */
package io.gallero.mrzscanner;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import io.gallero.mrzscanner.model.MRZRecognitionResult;

/**
 * Declares no fields, so every instance calls the same static natives and differs only in having
 * run the constructor.
 */
public class MRZRecognizer {

    public MRZRecognizer(String tessDataPath, String cascadeFilePath) {
        // ctor is static, so constructing a second MRZRecognizer calls it again with that
        // instance's paths; no per-instance state is kept on the Java side.
        ctor(tessDataPath, cascadeFilePath);
    }

    /**
     * yuvBuffer, width, height and orientation go unchanged to native recognize.
     */
    public MRZRecognitionResult recognizeMRZ(byte[] yuvBuffer, int width, int height, int orientation) {
        long startTime = System.currentTimeMillis();
        try {
            return recognize(yuvBuffer, width, height, orientation);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Milliseconds divided by 1000f give float seconds, e.g. 820 ms is logged as 0.82.
            Log.d("MRZRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    /**
     * Same pattern as recognizeMRZ, but the buffer is forwarded to the BGR native entry point.
     */
    public MRZRecognitionResult recognizeMRZBGR(byte[] bgrBuffer, int width, int height, int orientation) {
        long startTime = System.currentTimeMillis();
        try {
            return recognizeBGR(bgrBuffer, width, height, orientation);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("MRZRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    public MRZRecognitionResult recognizeMRZJPEG(byte[] jpegBuffer, int width, int height, int orientation) {
        long startTime = System.currentTimeMillis();
        try {
            return recognizeJPEG(jpegBuffer, width, height, orientation);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("MRZRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    /**
     * Unlike the HIC area methods, orientation comes before the area here, and detectMRZ is an
     * extra flag for the native side.
     */
    public MRZRecognitionResult recognizeMRZInAreaJPEG(byte[] jpegBuffer, int width, int height, int orientation, Rect area, boolean detectMRZ) {
        long startTime = System.currentTimeMillis();
        try {
            // Rect(0, 300, 640, 480) is sent as left 0, top 300, width 640, height 180; a null
            // area throws NullPointerException inside the try, and the time is still logged.
            return recognizeInAreaJPEG(jpegBuffer, width, height, orientation, area.left, area.top, area.width(), area.height(), detectMRZ);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("MRZRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    /**
     * Only the Bitmap and orientation are forwarded; no dimensions are passed.
     */
    public MRZRecognitionResult recognizeMRZBitmap(Bitmap bitmap, int orientation) {
        long startTime = System.currentTimeMillis();
        try {
            return recognizeBitmap(bitmap, orientation);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("MRZRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    /**
     * Takes a Rect, so it has a different parameter list from the private native method of the
     * same name.
     */
    public MRZRecognitionResult recognizeInAreaNV21(byte[] nv21Buffer, int width, int height, int orientation, Rect area, boolean detectMRZ) {
        long startTime = System.currentTimeMillis();
        try {
            // Resolves to the private native overload with int area arguments, not to this method
            // itself, because Java picks the overload by parameter types.
            return recognizeInAreaNV21(nv21Buffer, width, height, orientation, area.left, area.top, area.width(), area.height(), detectMRZ);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("MRZRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    static {
        // Runs once at class initialization; a library that cannot be found throws
        // UnsatisfiedLinkError, and later uses of the class then fail.
        System.loadLibrary("lept");
        System.loadLibrary("tess");
        System.loadLibrary("scanbotsdk");
    }

    private static native void ctor(String tessDataPath, String cascadeFilePath);

    private static native MRZRecognitionResult recognizeJPEG(byte[] jpegBuffer, int width, int height, int orientation);

    private static native MRZRecognitionResult recognizeBGR(byte[] bgrBuffer, int width, int height, int orientation);

    private static native MRZRecognitionResult recognize(byte[] yuvBuffer, int width, int height, int orientation);

    /**
     * Argument order matches the public wrapper: orientation, then left, top, width and height,
     * then detectMRZ.
     */
    private static native MRZRecognitionResult recognizeInAreaJPEG(byte[] jpegBuffer, int width, int height, int orientation, int areaLeft, int areaTop, int areaWidth, int areaHeight, boolean detectMRZ);

    private static native MRZRecognitionResult recognizeInAreaNV21(byte[] nv21Buffer, int width, int height, int orientation, int areaLeft, int areaTop, int areaWidth, int areaHeight, boolean detectMRZ);

    private static native MRZRecognitionResult recognizeBitmap(Bitmap bitmap, int orientation);

}
