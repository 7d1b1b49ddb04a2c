/*
 * Status repository with a cache reload hook; isCryptoCompliant reports the status's export
 * control flag, or false when the status or the flag is null.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import java.util.Optional;

public interface SmartAgentStatusRepository extends ManagementEntityRepository {
    SmartAgentStatus getStatus();
    void loadCache();
    default boolean isCryptoCompliant() {
        Boolean isCompliant = Optional.ofNullable(getStatus()).map(SmartAgentStatus::getExportControl).orElse(false);
        return isCompliant;
        }
    }
