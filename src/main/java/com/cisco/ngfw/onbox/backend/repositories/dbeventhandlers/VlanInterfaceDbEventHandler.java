/*
 * Prepares VLAN interfaces before every database write by forcing the hardware name to match the
 * VLAN ID. It then passes the entity and event type to the physical interface handler for its
 * IPv4/IPv6 nested-entity and encrypted-string handling. Nothing is done after the write.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.VlanInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile({"westminster-desktop-platform", "test"})
@Component
public class VlanInterfaceDbEventHandler implements ConfigEntityDbEventHandler<VlanInterface> {

    private final PhysicalInterfaceDbEventHandler physicalInterfaceDbEventHandler;

    @Autowired
    public VlanInterfaceDbEventHandler(PhysicalInterfaceDbEventHandler physicalInterfaceDbEventHandler) {
        this.physicalInterfaceDbEventHandler = physicalInterfaceDbEventHandler;
    }

    @Override
    public void beforeDbWriteEvent(VlanInterface entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // For VlanInterface, the hardware name should always conform to 'Vlan<vlan-id>' format.
        if (null != entity) {
            final String vlanHardwareName = "Vlan" + entity.getVlanId();
            // Null, blank and differing names are all replaced. For example, VLAN ID 20 with
            // hardware name eth3 or an empty name becomes Vlan20, and a name already equal to
            // Vlan20 is left untouched.
            if (null == entity.getHardwareName() || entity.getHardwareName().trim().isEmpty()
                    || !entity.getHardwareName().equals(vlanHardwareName)) {
                entity.setHardwareName(vlanHardwareName);
            }
        }

        final DbEventParams.DbEventType dbEventType = dbEventParams.getDbEventType();
        physicalInterfaceDbEventHandler.fixIpv4Ipv6NestedEntities(entity, repositoryParam, dbEventType);
        physicalInterfaceDbEventHandler.handleEncryptedString(entity, repositoryParam, dbEventType);
    }

    @Override
    public void afterDbWriteEvent(VlanInterface entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {

    }
}
