/*
 * Names eight field kinds covering holder, institution and card data, with no values or behaviour
 * attached.
 */
package io.gallero.hicscanner.model;

public enum HealthInsuranceCardFieldType {
    SURNAME,
    GIVEN_NAME,
    DATE_OF_BIRTH,
    PERSONAL_IDENTIFICATION_NUMBER,
    INSTITUTION_NUMBER,
    INSTITUTION_NAME,
    CARD_NUMBER,
    CARD_EXPIRATION_DATE
}
