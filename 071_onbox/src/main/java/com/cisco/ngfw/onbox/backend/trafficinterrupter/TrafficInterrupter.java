package com.cisco.ngfw.onbox.backend.trafficinterrupter;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruptionCause;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Implementations return an empty set, never null, when nothing is interruptive.
 */
@Component
public interface TrafficInterrupter<T extends ConfigEntity> {
    /**
     * Method to find the traffic interruption cause for a particular entity. An entity can be interruptive due to
     * various reasons.
     * @param committedEntity current committed configuration for the set of deploy entities
     * @param deployedEntity deployed configuration for the same set of entities
     * @return Set of TrafficInterruptionCause that are present in the all possible deploy entities
     */
    Set<TrafficInterruptionCause> findInterruptionCauses(T committedEntity, T deployedEntity);

}
