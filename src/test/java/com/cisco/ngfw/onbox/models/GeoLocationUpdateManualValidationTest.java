/*
 * Checks that a GeoLocationUpdateManual built with its default constructor passes validation of
 * its packageName property.
 */
package com.cisco.ngfw.onbox.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.jupiter.api.Test;

class GeoLocationUpdateManualValidationTest {

    /**
     * ParameterMessageInterpolator lets Hibernate Validator build messages without an
     * expression-language implementation.
     */
    private final Validator validator = Validation.byDefaultProvider().configure()
            .messageInterpolator(new ParameterMessageInterpolator())
            .buildValidatorFactory().getValidator();

    @Test
    void untouchedPackageNameIsValid() {
        GeoLocationUpdateManual update = new GeoLocationUpdateManual();
        // validateProperty checks only the constraints on packageName.
        assertEquals(0, validator.validateProperty(update, "packageName").size());
    }
}
