/*
 * Contract for one crypto-compliance rule: it names the entity classes it handles and appends
 * messages for them when the device is not crypto compliant.
 */
package com.cisco.ngfw.onbox.license;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public interface CryptoComplianceCheck {

    Set<Class<? extends ConfigEntity>> typesForChecking();

    default List<ConfigEntity> getRelevantTypes(List<ConfigEntity> entities) {
        // Matching uses the exact runtime class, so subclasses of a listed type are not selected.
        return entities.stream().filter(t -> typesForChecking().contains(t.getClass())).collect(Collectors.toList());
    }
    List<MessageData> doCryptoComplianceCheck(List<ConfigEntity> entities, List<MessageData> messages, boolean isCryptoCompliant);

}
