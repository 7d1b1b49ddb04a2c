/*
 * Contract for checking pending HA deploy metadata against the realized metadata.
 */
package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;

public interface HaDeployMetaDataValidator {
    void validate(HADeployMetaData pendingMetaData, HADeployMetaData realizedMetaData);
}
