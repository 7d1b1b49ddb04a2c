/*
 * Replaces the parent's parsing of the startup configuration with a fixed setup for full
 * bootstraps. It creates one bridge group with ID 1, named "inside", with a static IPv4 address
 * and netmask taken from the same properties the parent reads. Its members are all physical
 * interfaces except unnamed ones, the one named "outside", management interfaces and
 * GigabitEthernet0/3. Delta bootstraps create nothing.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.IPv4Type;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;

public class BridgeGroupInterfaceMockData extends BridgeGroupInterfaceBootstrap {

    /**
     * Declared again here because the parent's copies are private; both read the same property
     * keys.
     */
    @Value("${bridgeGroupInterfaceBootstrap.ipAddress}")
    private String ipAddress;

    @Value("${bridgeGroupInterfaceBootstrap.netmask}")
    private String netmask;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        if (deltaBootstrap) {
            return;
        }
        BridgeGroupInterface bridgeGroupInterface = new BridgeGroupInterface();

        InterfaceIPv4 ipv4 = new InterfaceIPv4();
        ipv4.setDefaultRouteUsingDHCP(true);
        ipv4.setIpAddress(this.ipAddress, this.netmask);
        ipv4.setIpType(IPv4Type.STATIC);

        bridgeGroupInterface.setBridgeGroupId(1);
        bridgeGroupInterface.setName("inside");
        bridgeGroupInterface.setIpv4(ipv4);


        ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        Collection<PhysicalInterface> interfaces = service.getAll(PhysicalInterface.class,serviceParam).getEntities();
        for(PhysicalInterface intf : interfaces){
            // Example: an interface named "inside2" on GigabitEthernet0/1 is added, while one with
            // a blank name or the management flag is not.
            if(!StringUtils.isBlank(intf.getName()) && !"outside".equals(intf.getName()) && !intf.isManagementInterface()
                    && !intf.getHardwareName().equals("GigabitEthernet0/3")){
                bridgeGroupInterface.getSelectedInterfaces().add(intf);
            }
        }
        // Saved through the service field inherited from the parent.
        service.create(BridgeGroupInterface.class, bridgeGroupInterface, serviceParam);
    }
}
