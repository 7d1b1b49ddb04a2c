/*
 * Seeds the configuration store with seventeen mock physical interfaces, hardware names
 * GigabitEthernet0/0 through GigabitEthernet0/16, each created disabled. Only two get logical
 * names: 0/1 is "inside" and 0/2 is "outside". Only the inside interface also gets an IPv4 address
 * and netmask, both read from properties. bootstrapEntities first initializes the interface info
 * repository, then builds the whole list, then persists each entry in one transaction. The
 * deltaBootstrap flag is not read, so every call builds and creates the same seventeen interfaces.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

public class PhysicalInterfaceMockDataSSPPlatform extends PhysicalInterfaceBootstrap {

    /**
     * Injected from the physicalInterface.mockIpv4Address property and applied only to the
     * GigabitEthernet0/1 "inside" interface, together with the netmask below.
     */
    @Value("${physicalInterface.mockIpv4Address}")
    private String mockIpAddress;
    @Value("${physicalInterface.mockIpv4NetMask}")
    private String mockIpNetMask;

    /**
     * The transaction covers the repository initialization and all seventeen creates, so an
     * exception from any create rolls back the whole batch.
     */
    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Runs before any interface is built or created, so interface info is initialized ahead of
        // the first create call.
        interfaceInfoRepo.initializeInterfaceInfo();
        List<PhysicalInterface> interfaces = new ArrayList<>();
        interfaces.add(createInterfaceInstance("GigabitEthernet0/0"));
        PhysicalInterface physicalInterface = createInterfaceInstance("GigabitEthernet0/1", "inside");

        // The inside interface gets the configured mock IPv4 address
        InterfaceIPv4 interfaceIPv4 = new InterfaceIPv4();
        HAIPv4Address ipAddress = new HAIPv4Address();
        ipAddress.setIpAddress(mockIpAddress);
        ipAddress.setNetmask(mockIpNetMask);
        interfaceIPv4.setIpAddress(ipAddress);
        physicalInterface.setIpv4(interfaceIPv4);

        interfaces.add(physicalInterface);
        interfaces.add(createInterfaceInstance("GigabitEthernet0/2", "outside"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/3"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/4"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/5"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/6"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/7"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/8"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/9"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/10"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/11"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/12"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/13"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/14"));

        interfaces.add(createInterfaceInstance("GigabitEthernet0/15"));
        interfaces.add(createInterfaceInstance("GigabitEthernet0/16"));

        // One parameter object with an empty user name is shared by every create in the loop
        // below.
        RepositoryParam repoParam = new RepositoryParam().userName("");

        for (PhysicalInterface phyintf : interfaces) {
            configurationEntityRepository.create(PhysicalInterface.class, phyintf, repoParam);
        }
    }

    /**
     * Delegates to the single-argument overload and then sets the logical name, so a named
     * interface is also disabled and has no IPv4 unless the caller adds one.
     */
    private PhysicalInterface createInterfaceInstance(String hardwareName, String name) {
        PhysicalInterface intf = createInterfaceInstance(hardwareName);
        intf.setName(name);
        return intf;
    }

    /**
     * Produces an interface with only a hardware name and enabled set to false; name and IPv4 stay
     * unset.
     */
    private PhysicalInterface createInterfaceInstance(String hardwareName) {
        PhysicalInterface intf = new PhysicalInterface();
        intf.setHardwareName(hardwareName);
        intf.setEnabled(false);
        return intf;

    }
}
