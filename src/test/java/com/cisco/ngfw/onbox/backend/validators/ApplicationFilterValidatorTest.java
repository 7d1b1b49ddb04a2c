/*
 * Checks that ApplicationFilterValidator.validateDependentChange accepts a filter that names one
 * application and has null conditions.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationFilter;

import java.util.Collections;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class ApplicationFilterValidatorTest {

    /**
     * A filter made of applications alone needs no conditions, also when a dependent changes.
     */
    @Test
    void dependentChangeOfFilterWithApplicationsAndNoConditionsPasses() {
        Application application = new Application();
        application.setName("HTTP");
        ApplicationFilter filter = new ApplicationFilter();
        filter.setName("web");
        // A TreeSet compares even its first element with itself, so Application must be comparable
        // for this line to work.
        filter.setApplications(new TreeSet<>(Collections.singleton(application)));
        // Conditions are null, not an empty list.
        filter.setApplicationFilterConditions(null);

        // No messages are expected; the remaining arguments are null or zero.
        assertEquals(Collections.emptyList(),
                new ApplicationFilterValidator().validateDependentChange(filter, null, null, 0, null));
    }
}
