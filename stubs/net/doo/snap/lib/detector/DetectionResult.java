/*
 * Stand-in for the maker's detection result (net.doo.snap.lib.detector), which is not served.
 */
package net.doo.snap.lib.detector;

public enum DetectionResult {
    OK,
    OK_BUT_BAD_ANGLES,
    OK_BUT_TOO_SMALL,
    OK_BUT_BAD_ASPECT_RATIO,
    OK_OFF_CENTER,
    ERROR_NOTHING_DETECTED,
    ERROR_TOO_DARK,
    ERROR_TOO_NOISY
}
