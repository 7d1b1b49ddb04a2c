/*
 * Checks the stored configuration for a sub-interface using VLAN ID 1, but only on platforms with
 * L2 switch support. Such a sub-interface is reported as one ERROR-type config issue resolved
 * through interface settings. The repository is read with internal parameters. A new list is
 * returned on every call, and it is empty when the feature is absent or no such sub-interface
 * exists.
 */
package com.cisco.ngfw.onbox.backend.repositories.configanalyzers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigIssueMessage;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.ConfigResolution;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.utils.PlatformFeaturesUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VlanInterfaceConfigAnalyzer implements ConfigAnalyzer {

    private static Logger logger = LoggerFactory.getLogger(VlanInterfaceConfigAnalyzer.class);

    private final ConfigurationEntityRepository configurationEntityRepository;

    private final PlatformFeaturesUtils platformFeaturesUtils;

    public VlanInterfaceConfigAnalyzer(ConfigurationEntityRepository configurationEntityRepository,
                                       PlatformFeaturesUtils platformFeaturesUtils) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.platformFeaturesUtils = platformFeaturesUtils;
    }

    @Override
    public List<ConfigIssueMessage> getMessages() {
        List<ConfigIssueMessage> configIssueMessagesList = new ArrayList<>();
        if (platformFeaturesUtils.isL2SwitchSupported()) {
            EntityList<SubInterface> subInterfaceEntityList = configurationEntityRepository.getAll(SubInterface.class, RepositoryParam.internal());
            // anyMatch stops at the first hit, so several VLAN 1 sub-interfaces still produce one
            // message; intValue unboxing requires every sub-interface to have a VLAN set.
            boolean dbHasSubIntfVlan1 = subInterfaceEntityList.getEntities().stream().anyMatch(si -> si.getVlan().intValue() == 1);
            if (dbHasSubIntfVlan1) {
                logger.info("A sub interface with VLAN ID 1 exists");
                ConfigIssueMessage configIssueMessage = new ConfigIssueMessage();
                configIssueMessage.setErrorType(ConfigIssueMessageType.ERROR);
                // Reuses the key the VLAN validator emits for a sub-interface that clashes with a
                // VLAN interface. It is filled with 1 and Vlan1, the hardware name the VLAN DB
                // event handler gives VLAN 1.
                configIssueMessage.setDescription(MessageData.forKeyWithExpressionVariables("VAL.vlanIdBeingUsedByVlanInterface",
                        "1", "Vlan1").getMessage());
                configIssueMessage.setConfigResolution(ConfigResolution.INTERFACE);
                configIssueMessagesList.add(configIssueMessage);
            }
        }
        return configIssueMessagesList;
    }
}
