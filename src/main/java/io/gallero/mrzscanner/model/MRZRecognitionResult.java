/*
 * Holds one recognition outcome in two final fields, so it can be passed on or serialized without
 * changing. Each constructor sets exactly one meaningful value and fixes the other.
 */
package io.gallero.mrzscanner.model;

import java.io.Serializable;

/**
 * Result of an MRZ recognition. The native engine builds it; errorCode is NO_ERROR (-1) unless the
 * engine refused, for example with ERROR_LICENSE_INVALID (1).
 */
public class MRZRecognitionResult implements Serializable {
    public static final int NO_ERROR = -1;
    public static final int ERROR_LICENSE_INVALID = 1;

    public final boolean recognitionSuccessful;
    public final int errorCode;

    /**
     * A success or a plain miss: errorCode stays NO_ERROR, so a false flag here means nothing was
     * recognised, not that the engine refused.
     */
    public MRZRecognitionResult(boolean recognitionSuccessful) {
        this.recognitionSuccessful = recognitionSuccessful;
        this.errorCode = NO_ERROR;
    }

    /**
     * A refusal: the flag is always false here, so a code other than NO_ERROR never comes with a
     * success.
     */
    public MRZRecognitionResult(int errorCode) {
        this.recognitionSuccessful = false;
        this.errorCode = errorCode;
    }
}
