/*
 * Reports a change to a security zone when it is new, or when the set of interface UUIDs it
 * references differs from before.
 */
package com.cisco.ngfw.onbox.backend.changedetector;

import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.SecurityZone;

import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;

public class InterfacesAddedOrRemoved implements EntityChangePredicate<SecurityZone> {

    @Override
    public boolean matches(SecurityZone latestEntity, @Nullable SecurityZone previousEntity) {
        if (previousEntity == null)
            return true;
        // Collecting into sets ignores order and collapses duplicate UUIDs, so reordering the same
        // interfaces reports no change.
        Set<String> latestInterfaces =
                latestEntity.getInterfaces().stream().map(IdEntity::getUuid).collect(Collectors.toSet());
        Set<String> previousInterfaces =
                previousEntity.getInterfaces().stream().map(IdEntity::getUuid).collect(Collectors.toSet());
        return ObjectUtils.notEqual(latestInterfaces, previousInterfaces);
    }
}
