/*
 * Lists the three outcomes a card scan can end with: success, or failure at detection or at
 * validation.
 */
package io.gallero.hicscanner.model;

public enum HealthInsuranceCardDetectionStatus {
    SUCCESS,
    FAILED_DETECTION,
    FAILED_VALIDATION
}
