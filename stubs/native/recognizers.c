/*
 * Stand-in for the licensed recognition engine behind HICRecognizer and MRZRecognizer
 * (the recognizers' own engine library). The engine's licence always refuses here, so every recognition call answers
 * with a result that carries the licence error code 1, as the engines do without a valid licence.
 */
#include <jni.h>

#define ERROR_LICENSE_INVALID 1

static jobject error_result(JNIEnv *env, const char *class_name) {
    jclass cls = (*env)->FindClass(env, class_name);
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
    if (ctor == NULL) return NULL;
    return (*env)->NewObject(env, cls, ctor, ERROR_LICENSE_INVALID);
}

#define HIC "io/gallero/hicscanner/model/HealthInsuranceCardRecognitionResult"
#define MRZ "io/gallero/mrzscanner/model/MRZRecognitionResult"

/* io.gallero.hicscanner.HICRecognizer */
JNIEXPORT void JNICALL Java_io_gallero_hicscanner_HICRecognizer_ctor(JNIEnv *env, jclass c, jstring dataDirectory) {}

JNIEXPORT jobject JNICALL Java_io_gallero_hicscanner_HICRecognizer_recognize(
        JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint rotation) { return error_result(env, HIC); }
JNIEXPORT jobject JNICALL Java_io_gallero_hicscanner_HICRecognizer_recognizeInArea(
        JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint x, jint y, jint aw, jint ah, jint rotation) {
    return error_result(env, HIC);
}
JNIEXPORT jobject JNICALL Java_io_gallero_hicscanner_HICRecognizer_recognizeJPEG(
        JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint rotation) { return error_result(env, HIC); }
JNIEXPORT jobject JNICALL Java_io_gallero_hicscanner_HICRecognizer_recognizeBitmap(
        JNIEnv *env, jclass c, jobject bitmap, jint rotation) { return error_result(env, HIC); }
JNIEXPORT jobject JNICALL Java_io_gallero_hicscanner_HICRecognizer_detectAndRecognize(
        JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint rotation) { return error_result(env, HIC); }
JNIEXPORT jobject JNICALL Java_io_gallero_hicscanner_HICRecognizer_detectAndRecognizeInArea(
        JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint x, jint y, jint aw, jint ah, jint rotation) {
    return error_result(env, HIC);
}
JNIEXPORT jobject JNICALL Java_io_gallero_hicscanner_HICRecognizer_detectAndRecognizeJPEG(
        JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint rotation) { return error_result(env, HIC); }
JNIEXPORT jobject JNICALL Java_io_gallero_hicscanner_HICRecognizer_detectAndRecognizeBitmap(
        JNIEnv *env, jclass c, jobject bitmap, jint rotation) { return error_result(env, HIC); }

/* io.gallero.mrzscanner.MRZRecognizer */
JNIEXPORT void JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_ctor(
        JNIEnv *env, jclass c, jstring tessDataPath, jstring cascadeFilePath) {}

JNIEXPORT jobject JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_recognizeJPEG(
        JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint orientation) { return error_result(env, MRZ); }
JNIEXPORT jobject JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_recognizeBGR(
        JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint orientation) { return error_result(env, MRZ); }
JNIEXPORT jobject JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_recognize(
        JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint orientation) { return error_result(env, MRZ); }
JNIEXPORT jobject JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_recognizeInAreaJPEG(
        JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint orientation,
        jint left, jint top, jint aw, jint ah, jboolean detectMRZ) { return error_result(env, MRZ); }
JNIEXPORT jobject JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_recognizeInAreaNV21(
        JNIEnv *env, jclass c, jbyteArray data, jint w, jint h, jint orientation,
        jint left, jint top, jint aw, jint ah, jboolean detectMRZ) { return error_result(env, MRZ); }
JNIEXPORT jobject JNICALL Java_io_gallero_mrzscanner_MRZRecognizer_recognizeBitmap(
        JNIEnv *env, jclass c, jobject bitmap, jint orientation) { return error_result(env, MRZ); }
