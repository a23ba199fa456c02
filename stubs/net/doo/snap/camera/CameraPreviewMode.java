/*
 * Stand-in for the maker's camera preview mode (net.doo.snap.camera), which is not served.
 */
package net.doo.snap.camera;

public enum CameraPreviewMode {
    /** The whole preview fits into the view. */
    FIT_IN,
    /** The preview fills the view and is cropped. */
    FILL_IN
}
