/*
 * Flags an MTU change by comparing the largest MTU across all deployed interfaces with the largest
 * across the latest saved interfaces. The two entity arguments are not consulted, so the result
 * depends only on the repository contents. If no interface is deployed yet, no cause is reported.
 */
package com.cisco.ngfw.onbox.backend.trafficinterrupter;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruptionCause;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InterfaceBaseTrafficInterrupter implements TrafficInterrupter<InterfaceBase> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public Set<TrafficInterruptionCause> findInterruptionCauses(InterfaceBase committedEntity,
            InterfaceBase deployedEntity) {

        Set<TrafficInterruptionCause> causes = new LinkedHashSet<>();

        Collection<InterfaceBase> interfacesList = configurationEntityRepository
                .getAllDeployedObjectsOfType(InterfaceBase.class, new RepositoryParam());

        // With no deployed interfaces there is no baseline to compare against, so the latest list
        // is never read.
        if (!interfacesList.isEmpty()) {

            int deployedMaxMTU = getMaxMTUFromInterfaceList(interfacesList);

            Collection<InterfaceBase> latestInterfaceList = configurationEntityRepository
                    .getAll(InterfaceBase.class, new RepositoryParam()).getEntities();

            int futureMaxMTU = getMaxMTUFromInterfaceList(latestInterfaceList);

            // A maximum of 0 means no interface qualified, so that side is skipped. For example,
            // deployed 1500 and latest 9000 adds MTU_CHANGED, while deployed 0 and latest 9000
            // adds nothing.
            if (deployedMaxMTU != 0 && futureMaxMTU != 0 && deployedMaxMTU != futureMaxMTU) {
                causes.add(TrafficInterruptionCause.MTU_CHANGED);
            }
        }
        return causes;
    }

    /**
     * Management interfaces and interfaces with a null or empty name are ignored. For MTUs of 1500
     * (data), 9000 (management) and 1600 (empty name), the result is 1500. If nothing qualifies,
     * the result is 0.
     */
    private int getMaxMTUFromInterfaceList(Collection<InterfaceBase> interfaceList) {
        int maxMTU = 0;
        for (InterfaceBase intf : interfaceList) {
            if (!intf.isManagementInterface()) {
                if (!StringUtils.isEmpty(intf.getName())) {
                    if (intf.getMtu() > maxMTU) {
                        maxMTU = intf.getMtu();
                    }
                }
            }
        }
        return maxMTU;
    }
}
