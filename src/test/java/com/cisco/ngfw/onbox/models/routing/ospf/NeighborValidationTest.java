/*
 * Checks the constraint on Neighbor's ipAddress property with validateValue, which tests a value
 * against a property's constraints without building an instance.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.validation.Validation;
import javax.validation.Validator;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.jupiter.api.Test;

class NeighborValidationTest {

    private final Validator validator = Validation.byDefaultProvider().configure()
            .messageInterpolator(new ParameterMessageInterpolator())
            .buildValidatorFactory().getValidator();

    @Test
    void ipAddressOctetsAboveTwoHundredFiftyFiveAreRejected() {
        assertEquals(0, validator.validateValue(Neighbor.class, "ipAddress", "192.168.1.199").size());
        // An octet of 300 exceeds 255 and yields exactly one violation. 199 in the same position
        // passes.
        assertEquals(1, validator.validateValue(Neighbor.class, "ipAddress", "192.168.1.300").size());
    }
}
