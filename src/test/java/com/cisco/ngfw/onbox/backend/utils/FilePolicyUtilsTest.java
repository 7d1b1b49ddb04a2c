/*
 * Checks that fetchAMPStandardClouds gives an empty result when the cloud list answer carries a
 * status but no data.
 */
package com.cisco.ngfw.onbox.backend.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;

import org.junit.jupiter.api.Test;

class FilePolicyUtilsTest {

    @Test
    void cloudListAnswerWithoutDataGivesNoClouds() {
        // Communicator whose login and logout always succeed and whose post returns the same JSON
        // for any function and parameters.
        PJBCommunicator pjb = new PJBCommunicator() {
            public boolean login() {
                return true;
            }

            public boolean logout() {
                return true;
            }

            public String post(String functionName, String functionParameters) {
                return "{\"status\":\"unavailable\"}";
            }
        };
        // An empty collection is expected, not an exception.
        assertTrue(FilePolicyUtils.fetchAMPStandardClouds(pjb, "SF::FireAMP::getCloudList").isEmpty());
    }
}
