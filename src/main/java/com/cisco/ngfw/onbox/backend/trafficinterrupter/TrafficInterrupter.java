package com.cisco.ngfw.onbox.backend.trafficinterrupter;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruptionCause;

import java.util.Set;
import java.util.function.BiFunction;

import org.springframework.stereotype.Component;

/**
 * Commons interface used to inspect whether changes made to an entity might
 * interrupt traffic flow.
 *
 * @param <T> the entity type
 */
@Component
public interface TrafficInterrupter<T extends ConfigEntity> {

    /**
     * Given two versions of the entity, return traffic interruption causes based on
     * the difference between them.
     *
     * @param committedEntity the uncommitted version of the entity.
     * @param deployedEntity  the latest deployed version of the entity.
     * @return set of zero or more traffic interruption causes, can be empty.
     */
    Set<TrafficInterruptionCause> findInterruptionCauses(T committedEntity, T deployedEntity);

    /**
     * Only implementations that support delegate checks override this; others throw when register
     * is called.
     */
    default void register(BiFunction<T, T, Set<TrafficInterruptionCause>> delegate) {
        throw new UnsupportedOperationException();
    }
}
