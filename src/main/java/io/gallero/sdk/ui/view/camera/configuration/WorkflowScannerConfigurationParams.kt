/*
 * Lists the workflow scanner's configuration settings, each paired with the exact map key it is
 * stored under. The keys overlap heavily with DocumentScannerConfigurationParams but not fully, so
 * a map built for one screen is only partly meaningful to the other.
 */
package io.gallero.sdk.ui.view.camera.configuration

/**
 * The workflow scanner screen's settings. The key string is what the configuration map is keyed by: the string values'
 * keys start uppercase, the others lowercase.
 */
enum class WorkflowScannerConfigurationParams(val key: String) {
    /**
     * Same key strings as the document scanner's, so a shared value can sit under one key for both
     * screens.
     */
    ACCEPTED_ANGLE_SCORE("acceptedAngleScore"),
    ACCEPTED_SIZE_SCORE("acceptedSizeScore"),
    FLASH_ENABLED("flashEnabled"),
    AUTO_SNAPPING_SENSITIVITY("autoSnappingSensitivity"),
    CAMERA_PREVIEW_MODE("cameraPreviewMode"),
    ORIENTATION_LOCK_MODE("orientationLockMode"),
    IGNORE_BAD_ASPECT_RATIO("ignoreBadAspectRatio"),
    IMAGE_SCALE("imageScale"),
    /**
     * Found only in this list, along with successBeepEnabled, the finder, title and message
     * colors, TextHintOffCenter, and the hint background and corner radius.
     */
    CLEANUP_ON_CANCEL("cleanupOnCancel"),
    DOCUMENT_IMAGE_SIZE_LIMIT("documentImageSizeLimit"),
    SUCCESS_BEEP_ENABLED("successBeepEnabled"),
    POLYGON_COLOR("polygonColor"),
    POLYGON_COLOR_OK("polygonColorOk"),
    POLYGON_LINE_WIDTH("polygonLineWidth"),
    POLYGON_BACKGROUND_COLOR("polygonBackgroundColor"),
    POLYGON_BACKGROUND_COLOR_OK("polygonBackgroundColorOk"),
    SHUTTER_BUTTON_AUTO_OUTER_COLOR("shutterButtonAutoOuterColor"),
    SHUTTER_BUTTON_AUTO_INNER_COLOR("shutterButtonAutoInnerColor"),
    SHUTTER_BUTTON_MANUAL_OUTER_COLOR("shutterButtonManualOuterColor"),
    SHUTTER_BUTTON_MANUAL_INNER_COLOR("shutterButtonManualInnerColor"),
    FINDER_LINE_COLOR("finderLineColor"),
    FINDER_BACKGROUND_COLOR("finderBackgroundColor"),
    TITLE_TEXT_COLOR("titleTextColor"),
    MESSAGE_TEXT_COLOR("messageTextColor"),
    USER_GUIDANCE_BACKGROUND_COLOR("userGuidanceBackgroundColor"),
    USER_GUIDANCE_TEXT_COLOR("userGuidanceTextColor"),
    TOP_BAR_BACKGROUND_COLOR("topBarBackgroundColor"),
    TOP_BAR_BUTTONS_ACTIVE_COLOR("topBarButtonsActiveColor"),
    TOP_BAR_BUTTONS_INACTIVE_COLOR("topBarButtonsInactiveColor"),
    BOTTOM_BAR_BACKGROUND_COLOR("bottomBarBackgroundColor"),
    CAMERA_BACKGROUND_COLOR("cameraBackgroundColor"),
    /**
     * Unlike the document scanner's list, there are no multi-page, page-limit, auto-snapping
     * button or shutter-hiding keys here.
     */
    FLASH_BUTTON_HIDDEN("flashButtonHidden"),
    // Strings
    CANCEL_BUTTON_TITLE("CancelButtonTitle"),
    TEXT_HINT_OK("TextHintOk"),
    TEXT_HINT_TOO_SMALL("TextHintTooSmall"),
    TEXT_HINT_BAD_ANGLES("TextHintBadAngles"),
    TEXT_HINT_BAD_ASPECT_RATIO("TextHintBadAspectRatio"),
    TEXT_HINT_OFF_CENTER("TextHintOffCenter"),
    TEXT_HINT_NOTHING_DETECTED("TextHintNothingDetected"),
    TEXT_HINT_TOO_NOISY("TextHintTooNoisy"),
    TEXT_HINT_TOO_DARK("TextHintTooDark"),
    ENABLE_CAMERA_EXPLANATION_TEXT("EnableCameraExplanationText"),
    ENABLE_CAMERA_BUTTON_TITLE("EnableCameraButtonTitle"),
    // Others
    HINT_BACKGROUND_COLOR("hintBackgroundColor"),
    HINT_CORNER_RADIUS("hintCornerRadius")
}
