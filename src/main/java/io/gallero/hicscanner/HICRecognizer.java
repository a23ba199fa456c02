/*
 * Wraps static native entry points behind public instance methods that take an NV21, JPEG or
 * Bitmap image plus a rotation and return a HealthInsuranceCardRecognitionResult. Each public
 * method starts a millisecond clock and delegates to exactly one native method. It then logs the
 * elapsed time in seconds from a finally block, so the timing line is written even when argument
 * unpacking or the native call throws. The area variants unpack an android.graphics.Rect into
 * left, top, width and height before crossing into native code. The static initializer loads the
 * native libraries on first use of the class, so they are present before the constructor runs
 * native setup.
 */
package io.gallero.hicscanner;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import io.gallero.hicscanner.model.HealthInsuranceCardRecognitionResult;

/**
 * Instances of this class encapsulate Health Insurance Card recognition functionality,
 * i.e. to process image's byte array, detect Health Insurance Cards and return dictionarised info
 * which was recognized or error if failed.
 * Image is processed in the passed NV21, JPEG or Bitmap formats.
 * The detectAndRecognize methods autodetect the card area; the recognize methods
 * process the full image or the given area.
 */
public class HICRecognizer {
    /**
     * The class constructor prepares the native recognizer
     * by passing it the OCR data path.
     *
     * @param dataDirectory path to directory where data for OCR can be found.
     */
    public HICRecognizer(String dataDirectory) {
        // ctor is static and receives no reference to this object, so nothing ties the native
        // setup to this instance; every instance reaches the same static native entry points.
        ctor(dataDirectory);
    }

    /**
     * Passes buffer, width, height and rotation unchanged to native recognize, skipping the
     * autodetection step that detectAndRecognizeFromNV21 performs.
     */
    public HealthInsuranceCardRecognitionResult recognizeFromNV21(
            byte[] nv21data,
            int imageWidth,
            int imageHeight,
            int rotation) {

        // Wall-clock milliseconds, so the logged figure covers the whole native call, including
        // any waiting inside it.
        long startTime = System.currentTimeMillis();
        try {
            return recognize(nv21data, imageWidth, imageHeight, rotation);
        } finally {
            // Computed in finally so the time is logged whether recognize returns normally or
            // throws.
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Dividing milliseconds by 1000f yields float seconds, e.g. an elapsed 1530 ms is
            // logged as 1.53.
            Log.d("HICRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    /**
     * Same timing pattern as recognizeFromNV21, but restricts recognition to the rectangle given
     * by hicArea.
     */
    public HealthInsuranceCardRecognitionResult recognizeInAreaFromNV21(
            byte[] nv21data,
            int imageWidth,
            int imageHeight,
            Rect hicArea,
            int rotation) {

        long startTime = System.currentTimeMillis();
        try {
            // Rect.width() is right minus left and height() is bottom minus top, so Rect(40, 60,
            // 440, 310) is sent as x=40, y=60, width=400, height=250; a null hicArea throws
            // NullPointerException inside the try, and the time is still logged.
            return recognizeInArea(nv21data,
                    imageWidth,
                    imageHeight,
                    hicArea.left,
                    hicArea.top,
                    hicArea.width(),
                    hicArea.height(),
                    rotation);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("HICRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    /**
     * The compressed bytes are passed together with the caller's width and height; nothing here
     * compares those numbers with the JPEG's own header.
     */
    public HealthInsuranceCardRecognitionResult recognizeFromJPEG(
            byte[] jpegdata,
            int jpegWidth,
            int jpegHeight,
            int rotation) {

        long startTime = System.currentTimeMillis();
        try {
            return recognizeJPEG(jpegdata, jpegWidth, jpegHeight, rotation);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("HICRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    /**
     * Only the Bitmap and rotation reach native recognizeBitmap; no width or height is passed,
     * unlike the byte-array variants.
     */
    public HealthInsuranceCardRecognitionResult recognizeFromBitmap(
            Bitmap bitmap,
            int rotation) {

        long startTime = System.currentTimeMillis();
        try {
            return recognizeBitmap(bitmap, rotation);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("HICRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    /* Version with autodetection */

    public HealthInsuranceCardRecognitionResult detectAndRecognizeFromNV21(
            byte[] nv21data,
            int imageWidth,
            int imageHeight,
            int rotation) {

        long startTime = System.currentTimeMillis();
        try {
            return detectAndRecognize(nv21data, imageWidth, imageHeight, rotation);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("HICRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    /**
     * Unpacks hicArea exactly as recognizeInAreaFromNV21 does, but calls the detecting native
     * variant.
     */
    public HealthInsuranceCardRecognitionResult detectAndRecognizeInAreaFromNV21(
            byte[] nv21data,
            int imageWidth,
            int imageHeight,
            Rect hicArea,
            int rotation) {

        long startTime = System.currentTimeMillis();
        try {
            return detectAndRecognizeInArea(nv21data,
                    imageWidth,
                    imageHeight,
                    hicArea.left,
                    hicArea.top,
                    hicArea.width(),
                    hicArea.height(),
                    rotation);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("HICRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    /**
     * Detecting counterpart of recognizeFromJPEG; width and height are forwarded as given.
     */
    public HealthInsuranceCardRecognitionResult detectAndRecognizeFromJPEG(
            byte[] jpegdata,
            int jpegWidth,
            int jpegHeight,
            int rotation) {

        long startTime = System.currentTimeMillis();
        try {
            return detectAndRecognizeJPEG(jpegdata, jpegWidth, jpegHeight, rotation);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("HICRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }

    /**
     * Detecting counterpart of recognizeFromBitmap; again only the Bitmap and rotation are passed.
     */
    public HealthInsuranceCardRecognitionResult detectAndRecognizeFromBitmap(
            Bitmap bitmap,
            int rotation) {

        long startTime = System.currentTimeMillis();
        try {
            return detectAndRecognizeBitmap(bitmap, rotation);
        } finally {
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.d("HICRecognizer", "Total recognition time (sec): " + (elapsedTime / 1000f));
        }
    }


    /* Native methods loading: */
    static {
        // Runs once at class initialization, before any constructor or native call; the three
        // libraries load in this order, and a library that cannot be found throws
        // UnsatisfiedLinkError, after which later uses of the class fail.
        System.loadLibrary("lept");
        System.loadLibrary("tess");
        System.loadLibrary("scanbotsdk");
    }

    /* Class constructor */
    private static native void ctor(String dataDirectory);

    /* recognize without detection */

    private static native HealthInsuranceCardRecognitionResult recognize(
            byte[] bytesNV21,
            int originWidth,
            int originHeight,
            int rotation);

    /**
     * areaX, areaY, areaWidth and areaHeight arrive from Rect.left, Rect.top, Rect.width() and
     * Rect.height() of the public wrapper.
     */
    private static native HealthInsuranceCardRecognitionResult recognizeInArea(
            byte[] bytesNV21,
            int originWidth,
            int originHeight,
            int areaX,
            int areaY,
            int areaWidth,
            int areaHeight,
            int rotation);

    private static native HealthInsuranceCardRecognitionResult recognizeJPEG(
            byte[] jpegData,
            int originWidth,
            int originHeight,
            int rotation);

    /**
     * The Bitmap object itself crosses into native code rather than a copied byte array.
     */
    private static native HealthInsuranceCardRecognitionResult recognizeBitmap(
            Bitmap bitmap, int rotation);

    /* Recognition with detection */

    private static native HealthInsuranceCardRecognitionResult detectAndRecognize(
            byte[] bytesNV21,
            int originWidth,
            int originHeight,
            int rotation);

    /**
     * Same area argument layout as recognizeInArea, with rotation last.
     */
    private static native HealthInsuranceCardRecognitionResult detectAndRecognizeInArea(
            byte[] bytesNV21,
            int originWidth,
            int originHeight,
            int areaX,
            int areaY,
            int areaWidth,
            int areaHeight,
            int rotation);

    private static native HealthInsuranceCardRecognitionResult detectAndRecognizeJPEG(
            byte[] jpegData,
            int originWidth,
            int originHeight,
            int rotation);

    private static native HealthInsuranceCardRecognitionResult detectAndRecognizeBitmap(
            Bitmap bitmap, int rotation);

}
