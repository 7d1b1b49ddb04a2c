/*
 * Reports a change when an interface is newly created, or when InterfaceBase.isMissingInterface
 * flips between the previous and latest versions, such as from missing to present.
 */
package com.cisco.ngfw.onbox.backend.changedetector;

import com.cisco.ngfw.onbox.models.InterfaceBase;

import java.util.Objects;

import javax.annotation.Nullable;

public class InterfacePresenceChanged implements EntityChangePredicate<InterfaceBase> {

    @Override
    public boolean matches(InterfaceBase latestEntity, @Nullable InterfaceBase previousEntity) {
        boolean isNewlyCreated = Objects.isNull(previousEntity);
        return isNewlyCreated || (
                InterfaceBase.isMissingInterface(latestEntity)
                        != InterfaceBase.isMissingInterface(previousEntity));
    }
}
