/*
 * Checks how the deployment repository helper turns groups of entity type names into one filter
 * string. Each group becomes a parenthesised OR of committed: terms, and every group, the last
 * included, is followed by AND.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class DeploymentRepositoryUtilsTest {

    /** The pending-changes query appends the COMMITTED-state test after the type filter. */
    @Test
    void eachTypeGroupIsKeptWholeBeforeTheStateTest() {
        assertEquals("(committed:Host OR committed:PhysicalInterface) AND (committed:NetworkObject) AND ",
                DeploymentRepositoryUtils.getComposedFilterQueryStringBasedOnEntityTypes(Arrays.asList(
                        Arrays.asList("Host", "PhysicalInterface"), Collections.singletonList("NetworkObject"))));
    }
}
