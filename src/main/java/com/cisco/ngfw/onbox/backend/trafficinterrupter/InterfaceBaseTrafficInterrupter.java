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

/**
 * Traffic interrupter for InterfaceBase object: deploying an interface configuration is reported as interruptive
 * when the highest mtu over all non-management, named interfaces changes.
 */
@Component
public class InterfaceBaseTrafficInterrupter implements TrafficInterrupter<InterfaceBase> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public Set<TrafficInterruptionCause> findInterruptionCauses(InterfaceBase committedEntity, InterfaceBase deployedEntity) {
        Set<TrafficInterruptionCause> causes = new LinkedHashSet<>();
        // Fetch list of InterfaceBase objects that have already been deployed. If no objects have been deployed, then there is no change triggered.
        Collection<InterfaceBase> interfacesList = configurationEntityRepository.getAllDeployedObjectsOfType(InterfaceBase.class, new RepositoryParam<>());
        // With nothing deployed yet there is no baseline to compare against, so no cause is
        // reported.
        if (!interfacesList.isEmpty()) {
            // check if mtu value has been modified
            int deployedMaxMTU = getMaxMTUFromInterfaceList(interfacesList);

            // get a list of all future interface and its corresponding mtu count
            Collection<InterfaceBase> latestInterfaceList =
                    configurationEntityRepository.getAll(InterfaceBase.class, new RepositoryParam()).getEntities();
            int futureMaxMTU = getMaxMTUFromInterfaceList(latestInterfaceList);

            // Only the maximum is compared: changing a smaller interface's mtu while the maximum
            // stays the same is not interruptive.
            if (deployedMaxMTU != futureMaxMTU ) {
                causes.add(TrafficInterruptionCause.MTU_CHANGED);
            }

        }
        return causes;
    }

    /**
     * Returns 0 when the list is empty or every interface is management or unnamed, so that case
     * compares as an mtu of 0.
     */
    private int getMaxMTUFromInterfaceList(Collection<InterfaceBase> interfaceList) {
        int maxMTU = 0;
        for (InterfaceBase intf: interfaceList) {
            if (!intf.isManagementInterface() && !StringUtils.isEmpty(intf.getName())) {
                if (intf.getMtu() > maxMTU) {
                    maxMTU = intf.getMtu();
                }
            }
        }
        return maxMTU;
    }
}
