package com.cisco.ngfw.onbox.backend.repositories.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.converters.DeploymentTypeConverter;
import com.cisco.ngfw.onbox.models.DeploymentType;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The HA join and break lists filter the deployments by "deploymentType:NAME": the constraint
 * matches the type as DeploymentStatus stores it, compared in lower case (LOWER(n.deploymentType)).
 */
class DeploymentStatusFilterProcessorTest {

    @Test
    void matchesTheStoredDeploymentType() {
        DeploymentStatusFilterProcessor processor = new DeploymentStatusFilterProcessor();
        // The value is given as the enum constant's name.
        processor.setFilterConstraints(Collections.singletonList(new FilterCriteria("deploymentType", "HA_JOIN_DEPLOYMENT", ":")));
        // The stored form is whatever the converter writes, which need not match the enum name.
        // The constraint must hold exactly one value: that stored form, in lower case.
        String stored = new DeploymentTypeConverter().toGraphProperty(DeploymentType.HA_JOIN_DEPLOYMENT);
        assertEquals(Collections.singletonList(stored.toLowerCase()),
                processor.getFilterConstraints().getConstraints().iterator().next().getValues());
    }
}
