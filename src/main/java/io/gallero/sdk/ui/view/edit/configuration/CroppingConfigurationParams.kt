/*
 * Names every key used in the cropping settings map, and CroppingConfiguration setters store
 * values under these exact strings. A reader must use the same strings, and case matters: the
 * button titles start with an uppercase letter, while the other keys do not.
 */
package io.gallero.sdk.ui.view.edit.configuration

enum class CroppingConfigurationParams(val key: String) {
    PAGE("page"),
    POLYGON_COLOR("polygonColor"),
    POLYGON_COLOR_MAGNETIC("polygonColorMagnetic"),
    POLYGON_LINE_WIDTH("polygonLineWidth"),
    TOP_BAR_BACKGROUND_COLOR("topBarBackgroundColor"),
    TOP_BAR_BUTTONS_COLOR("topBarButtonsColor"),
    BOTTOM_BAR_BACKGROUND_COLOR("bottomBarBackgroundColor"),
    BOTTOM_BAR_BUTTONS_COLOR("bottomBarButtonsColor"),
    BACKGROUND_COLOR("backgroundColor"),
    CANCEL_BUTTON_TITLE("CancelButtonTitle"),
    ROTATE_BUTTON_TITLE("RotateButtonTitle"),
    RESET_BUTTON_TITLE("ResetButtonTitle"),
    DETECT_BUTTON_TITLE("DetectButtonTitle"),
    ROTATE_BUTTON_HIDDEN("rotateButtonHidden"),
    DETECT_RESET_BUTTON_HIDDEN("detectResetButtonHidden"),
    DONE_BUTTON_TITLE("DoneButtonTitle"),

    ORIENTATION_LOCK_MODE("orientationLockMode")
}
