/*
 * Tracks which interfaces exist and which security zones reference, then unmaps through the
 * injected mapper every interface no zone references. Each entity given to beforeGeneration adds
 * to one of two UUID sets held in fields; onRegenerationFinished compares the sets and resets
 * both. Calls must come as a run of beforeGeneration followed by one onRegenerationFinished.
 */
package com.cisco.ngfw.onbox.deploy.listeners.repopulate;

import static java.util.stream.Collectors.toSet;

import com.cisco.ngfw.onbox.deployment.sqlite.InterfaceZoneCustomSnortMapper;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.SecurityZone;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InterfaceZoneRegenerateListener implements RegenerateDeploymentConfigListener {

    private Set<String> mappedInterfaceUuids;
    private Set<String> allInterfaceUuids;

    private final InterfaceZoneCustomSnortMapper interfaceZoneCustomSnortMapper;

    @Autowired
    public InterfaceZoneRegenerateListener(InterfaceZoneCustomSnortMapper interfaceZoneCustomSnortMapper) {
        this.interfaceZoneCustomSnortMapper = interfaceZoneCustomSnortMapper;
        reinitializeInterfaceUuidSet();
    }

    @Override
    public void beforeGeneration(ConfigEntity entity) {
        if (entity instanceof SecurityZone) {
            // A zone's interfaces count as mapped even if that interface entity never arrives, and
            // duplicates across zones collapse in the set.
            mappedInterfaceUuids.addAll(((SecurityZone) entity).getInterfaces()
                                                               .stream()
                                                               .map(IdEntity::getUuid)
                                                               .collect(toSet()));
        } else if (entity instanceof InterfaceBase) {
            allInterfaceUuids.add(entity.getUuid());
        }
    }

    @Override
    public void onRegenerationFinished() {
        try {
            // Example: interfaces {a, b, c} seen and zones referencing {a, x} unmap b and c; x is
            // ignored because it is not in allInterfaceUuids.
            allInterfaceUuids.stream()
                             .filter(uuid -> !mappedInterfaceUuids.contains(uuid))
                             .forEach(interfaceZoneCustomSnortMapper::unmapInterface);
        } finally {
            // Runs even if unmapping throws, so old UUIDs never carry into the next pass.
            reinitializeInterfaceUuidSet();
        }
    }

    private void reinitializeInterfaceUuidSet() {
        mappedInterfaceUuids = new HashSet<>();
        allInterfaceUuids = new HashSet<>();
    }
}
