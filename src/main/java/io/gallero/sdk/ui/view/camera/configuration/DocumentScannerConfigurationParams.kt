/*
 * Lists the document scanner's configuration settings, each with the exact map key it is stored
 * under. DocumentScannerActivity filters the intent's configuration by these keys, so only entries
 * under one of these strings reach the camera fragment.
 */
package io.gallero.sdk.ui.view.camera.configuration

/**
 * The document scanner screen's settings. The key string is what the configuration map is keyed by: the string values'
 * keys start uppercase, the others lowercase.
 */
enum class DocumentScannerConfigurationParams(val key: String) {
    /**
     * Keys are matched exactly, case included: the filter would drop a value stored under
     * "AutoSnappingEnabled".
     */
    AUTO_SNAPPING_ENABLED("autoSnappingEnabled"),
    FLASH_ENABLED("flashEnabled"),
    MULTI_PAGE_ENABLED("multiPageEnabled"),
    /**
     * The page limit and the multi-page settings have no counterpart in the workflow scanner's
     * list.
     */
    MAX_NUMBER_OF_PAGES("maxNumberOfPages"),
    AUTO_SNAPPING_SENSITIVITY("autoSnappingSensitivity"),
    CAMERA_PREVIEW_MODE("cameraPreviewMode"),
    ORIENTATION_LOCK_MODE("orientationLockMode"),
    IGNORE_BAD_ASPECT_RATIO("ignoreBadAspectRatio"),
    /**
     * Many keys, such as acceptedAngleScore and imageScale, equal
     * WorkflowScannerConfigurationParams keys, so one map can carry values for both screens. Each
     * screen keeps only its own keys.
     */
    ACCEPTED_ANGLE_SCORE("acceptedAngleScore"),
    ACCEPTED_SIZE_SCORE("acceptedSizeScore"),
    IMAGE_SCALE("imageScale"),
    DOCUMENT_IMAGE_SIZE_LIMIT("documentImageSizeLimit"),
    POLYGON_COLOR("polygonColor"),
    POLYGON_COLOR_OK("polygonColorOk"),
    POLYGON_LINE_WIDTH("polygonLineWidth"),
    POLYGON_BACKGROUND_COLOR("polygonBackgroundColor"),
    POLYGON_BACKGROUND_COLOR_OK("polygonBackgroundColorOk"),
    SHUTTER_BUTTON_AUTO_OUTER_COLOR("shutterButtonAutoOuterColor"),
    SHUTTER_BUTTON_AUTO_INNER_COLOR("shutterButtonAutoInnerColor"),
    SHUTTER_BUTTON_MANUAL_OUTER_COLOR("shutterButtonManualOuterColor"),
    SHUTTER_BUTTON_MANUAL_INNER_COLOR("shutterButtonManualInnerColor"),
    USER_GUIDANCE_BACKGROUND_COLOR("userGuidanceBackgroundColor"),
    USER_GUIDANCE_TEXT_COLOR("userGuidanceTextColor"),
    TOP_BAR_BACKGROUND_COLOR("topBarBackgroundColor"),
    TOP_BAR_BUTTONS_ACTIVE_COLOR("topBarButtonsActiveColor"),
    TOP_BAR_BUTTONS_INACTIVE_COLOR("topBarButtonsInactiveColor"),
    BOTTOM_BAR_BACKGROUND_COLOR("bottomBarBackgroundColor"),
    BOTTOM_BAR_BUTTONS_COLOR("bottomBarButtonsColor"),
    CAMERA_BACKGROUND_COLOR("cameraBackgroundColor"),
    MULTI_PAGE_BUTTON_HIDDEN("multiPageButtonHidden"),
    FLASH_BUTTON_HIDDEN("flashButtonHidden"),
    AUTO_SNAPPING_BUTTON_HIDDEN("autoSnappingButtonHidden"),
    // Strings
    CANCEL_BUTTON_TITLE("CancelButtonTitle"),
    /**
     * Only this list has a page counter title; the workflow scanner's list has none.
     */
    PAGE_COUNTER_BUTTON_TITLE("PageCounterButtonTitle"),
    TEXT_HINT_OK("TextHintOk"),
    TEXT_HINT_TOO_SMALL("TextHintTooSmall"),
    TEXT_HINT_BAD_ANGLES("TextHintBadAngles"),
    TEXT_HINT_BAD_ASPECT_RATIO("TextHintBadAspectRatio"),
    TEXT_HINT_NOTHING_DETECTED("TextHintNothingDetected"),
    TEXT_HINT_TOO_NOISY("TextHintTooNoisy"),
    TEXT_HINT_TOO_DARK("TextHintTooDark"),
    MULTI_PAGE_BUTTON_TITLE("MultiPageButtonTitle"),
    FLASH_BUTTON_TITLE("FlashButtonTitle"),
    AUTO_SNAPPING_BUTTON_TITLE("AutoSnappingButtonTitle"),
    ENABLE_CAMERA_EXPLANATION_TEXT("EnableCameraExplanationText"),
    ENABLE_CAMERA_BUTTON_TITLE("EnableCameraButtonTitle"),
    // Others
    SHUTTER_BUTTON_HIDDEN("shutterButtonHidden")
}
