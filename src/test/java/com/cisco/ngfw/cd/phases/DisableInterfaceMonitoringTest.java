/*
 * Checks that the DisableInterfaceMonitoring phase fails when the deploy prefix points at an empty
 * temporary directory: phaseExecute returns false and the deployment context holds the error code
 * "FTD_LN_001".
 */
package com.cisco.ngfw.cd.phases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.enums.Constants;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DisableInterfaceMonitoringTest {

    @Test
    void aMissingSspConfigFailsThePhaseWithItsError(@TempDir Path deploy) {
        // DEPLOY_PREFIX is a static shared with other code, so the old value is kept here and put
        // back in finally.
        String prefix = Constants.DEPLOY_PREFIX;
        Constants.DEPLOY_PREFIX = deploy + "/";
        try {
            DisableInterfaceMonitoring phase = new DisableInterfaceMonitoring();
            phase.setDeploymentContext(new DeploymentContext());
            assertFalse(phase.phaseExecute());
            // The phase writes its error code into the context it was given.
            assertEquals("FTD_LN_001", phase.getDeploymentContext().get("errorCode"));
        } finally {
            Constants.DEPLOY_PREFIX = prefix;
        }
    }
}
