/*
 * Fills the store with fixed test interfaces instead of reading LINA. On a full bootstrap it
 * batch-creates a management interface, eight gigabit interfaces and one unnamed interface. It
 * then creates six more physical interfaces one at a time, attaches five sub-interfaces to four of
 * them through the container service, and adds one FQDN network object. Parent interfaces must be
 * created before their sub-interfaces, because each sub-interface is attached under the UUID of
 * the entity returned by create.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class is used to populate the DB with initial mock interface data.
 */

public class PhysicalInterfaceMockData extends PhysicalInterfaceBootstrap {

    @Autowired
    ContainerEntityService containerEntityService;

    /**
     * Each value comes from the named Spring property; since no default is given, Spring fails to
     * resolve the placeholder when the property is absent.
     */
    @Value("${physicalInterface.mockIpAddress}")
    private String ipAddress;

    @Value("${physicalInterface.mockIpv4Address}")
    private String ipv4Address;

    @Value("${physicalInterface.mockIpv4NetMask}")
    private String ipv4NetMask;

    @Value("${physicalInterface.mockPhysicalInterface1}")
    private String mockPhysicalInterface1;

    @Value("${physicalInterface.mockPhysicalInterface2}")
    private String mockPhysicalInterface2;

    @Value("${physicalInterface.mockPhysicalInterface3}")
    private String mockPhysicalInterface3;

    @Value("${physicalInterface.mockPhysicalInterface4}")
    private String mockPhysicalInterface4;

    @Value("${physicalInterface.mockPhysicalInterface5}")
    private String mockPhysicalInterface5;

    @Value("${physicalInterface.disabledMockPhysicalInterface}")
    private String disabledMockPhysicalInterface;

    @Value("${physicalInterface.mockSubInterface1}")
    private String mockSubInterface1;

    @Value("${physicalInterface.mockSubInterface}")
    private String mockSubInterface;

    @Value("${physicalInterface.mockBGIInterface}")
    private String mockBGIInterface;
    
    List<InterfaceSpeedType> speedType;
   
    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
      // A delta bootstrap adds nothing, so mock data is created only on a full bootstrap.
      if (deltaBootstrap) {
        return;
      }
        
       List<PhysicalInterface> interfaces = new ArrayList<PhysicalInterface>();
       // The management entry gets its enabled and management-only flags from
       // createInterfaceInstance; the outside entry at GigabitEthernet0/2 gets the same fixed UUID
       // that the real bootstrap assigns.
       interfaces.add(createInterfaceInstance("Management0/0","mgmt0"));
        
       PhysicalInterface physicalInterface = createInterfaceInstance("GigabitEthernet0/1", "inside1");
       interfaces.add(physicalInterface);
       interfaces.add(createInterfaceInstance("GigabitEthernet0/2","outside"));
       interfaces.add(createInterfaceInstance("GigabitEthernet0/3","inside3"));
       interfaces.add(createInterfaceInstance("GigabitEthernet0/4", "inside4"));
       interfaces.add(createInterfaceInstance("GigabitEthernet0/5", "inside5"));
       interfaces.add(createInterfaceInstance("GigabitEthernet0/6", "inside6"));
       interfaces.add(createInterfaceInstance("GigabitEthernet0/7", "inside7"));
       interfaces.add(createInterfaceInstance("GigabitEthernet0/8", "inside8"));
       // This interface gets no name, unlike the others in the batch.
       PhysicalInterface interfaceForHAFailover=createInterfaceforHAFailover("GigabitEthernet0/9");
       interfaces.add(interfaceForHAFailover);

       ServiceParam serviceParam = new ServiceParam().userName("")
               .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
       // One batch create through the service covers the first ten interfaces; the later entities
       // go straight through the repository.
       service.create(PhysicalInterface.class, interfaces, serviceParam);   
       speedType = new ArrayList<InterfaceSpeedType>();
       speedType.add(InterfaceSpeedType.AUTO);

       // Each of these interfaces is enabled and named after its lower-cased hardware name.
       PhysicalInterface physicalInterface1 = createInterfaceForDIMA("pihardwareone",mockPhysicalInterface1);
       PhysicalInterface physicalInterface2 = createInterfaceForDIMA("pihardwaretwo",mockPhysicalInterface2);
       PhysicalInterface physicalInterface3 = createInterfaceForDIMA("pihardwarethree",mockPhysicalInterface3);
       PhysicalInterface physicalInterface4 = createInterfaceForDIMA("pihardwarefour", mockPhysicalInterface4);
       PhysicalInterface physicalInterface5 = createInterfaceForDIMA("pihardwarefive", mockPhysicalInterface5);
       PhysicalInterface disabledPhysicalInterface = createInterfaceForDIMA("pihardwaresix",disabledMockPhysicalInterface); 
       // Disabled after construction, so this is the only entity in this group stored with enabled
       // set to false.
       disabledPhysicalInterface.setEnabled(false);

       // VLAN ids run from 800 to 804 and sub-interface ids from 900 to 904, one pair per
       // sub-interface, so no two sub-interfaces share a value.
       SubInterface subInterface1 = createSubInterface("sihardwareone", mockSubInterface1, 800, 900);
       SubInterface subInterface2 = createSubInterface("sihardwaretwo", mockSubInterface, 801, 901);
       SubInterface subInterface3 = createSubInterface("sihardwarethree", mockSubInterface, 802, 902);
       SubInterface subInterface4 = createSubInterface("sihardwarefour", mockSubInterface, 803, 903);
       SubInterface subInterface5 = createSubInterface("sihardwarefive", mockSubInterface, 804, 904);
       

       // Each variable is reassigned from create's return, so the later getUuid calls read the
       // UUID of the created entity, which the sub-interfaces use as their container.
       physicalInterface1 = configurationEntityRepository.create(PhysicalInterface.class, physicalInterface1, serviceParam);
       physicalInterface2 = configurationEntityRepository.create(PhysicalInterface.class, physicalInterface2, serviceParam);
       physicalInterface3 = configurationEntityRepository.create(PhysicalInterface.class, physicalInterface3, serviceParam);
       physicalInterface4 = configurationEntityRepository.create(PhysicalInterface.class, physicalInterface4, serviceParam);
       physicalInterface5 = configurationEntityRepository.create(PhysicalInterface.class, physicalInterface5, serviceParam);
       disabledPhysicalInterface = configurationEntityRepository.create(PhysicalInterface.class, disabledPhysicalInterface, serviceParam);
       
       // create subinterface entries
       containerEntityService.createContained(SubInterface.class, physicalInterface1.getUuid(), subInterface1, -1, serviceParam);
       containerEntityService.createContained(SubInterface.class, physicalInterface2.getUuid(), subInterface2, -1, serviceParam);
       containerEntityService.createContained(SubInterface.class, physicalInterface3.getUuid(), subInterface3, -1, serviceParam);
       // physicalInterface3 receives two sub-interfaces; physicalInterface5 and the disabled
       // interface receive none.
       containerEntityService.createContained(SubInterface.class, physicalInterface3.getUuid(), subInterface4, -1, serviceParam);
       containerEntityService.createContained(SubInterface.class, physicalInterface4.getUuid(), subInterface5, -1, serviceParam);
       
       
       NetworkObject networkObject = createFQDNNetworkObject("movies.example");
       configurationEntityRepository.create(NetworkObject.class, networkObject, serviceParam);
           
    }
    
    
    /**
     * Names the interface and, only for the name outside, sets the fixed UUID shared with
     * PhysicalInterfaceBootstrap, so the outside interface has the same UUID in mock and real
     * data.
     */
    private PhysicalInterface createInterfaceInstance(String hardwareName, String name) {
        PhysicalInterface intf = createInterfaceInstance(hardwareName);
        intf.setName(name);
        if ("outside".equals(name)) {
            intf.setUuid("8d6c41df-3e5f-465b-8e5a-d336b282f93f");
        }
        
        return intf;
    }
    
    private PhysicalInterface createInterfaceInstance(String hardwareName) {
        PhysicalInterface intf = new PhysicalInterface();
        intf.setHardwareName(hardwareName);
       
        // Interfaces that the entity reports as management are enabled and flagged
        // management-only; all others keep the entity's defaults.
        if (intf.isManagementInterface()) {
            intf.setEnabled(true);
            intf.setManagementOnly(true);
        }
        return intf;
    }

    private PhysicalInterface createInterfaceForDIMA(String hardwarename, String ipAddress) {
        PhysicalInterface intf = new PhysicalInterface();
        intf.setHardwareName(hardwarename);
        String name=(hardwarename).toLowerCase();
        intf.setName(name);
        intf.setEnabled(true);
       
        return intf;
    }
    private PhysicalInterface createInterfaceforHAFailover(String hardwarename) {
        PhysicalInterface intf = new PhysicalInterface();
        intf.setHardwareName(hardwarename);
        return intf;


    }
    
    /**
     * Builds an enabled sub-interface with the given VLAN and sub-interface id, named after its
     * lower-cased hardware name, whose IPv4 settings take the default route from DHCP.
     */
    private SubInterface createSubInterface(String siHardwareName, String ipAddress, int vlanId,
            int subInterfaceId) {
        SubInterface subInterface = new SubInterface();
        subInterface.setHardwareName(siHardwareName);
        subInterface.setVlan(vlanId);
        subInterface.setSubinterfaceId(subInterfaceId);
        String name=(siHardwareName).toLowerCase();
        subInterface.setName(name);
       
        InterfaceIPv4 interfaceIPv4 = new InterfaceIPv4();
        interfaceIPv4.setDefaultRouteUsingDHCP(true);
        subInterface.setIpv4(interfaceIPv4);
        

        subInterface.setEnabled(true);
        return subInterface;
    }
    
    /**
     * Creates a user-defined FQDN network object whose value is the given host name; every call
     * uses the same object name.
     */
    private NetworkObject createFQDNNetworkObject(String hostname) {
            NetworkObject netw1 = new NetworkObject();
            netw1.setSubType(NetworkObjectType.FQDN);
            netw1.setValue(hostname);
            netw1.setIsSystemDefined(false);
            netw1.setName("FQDNNetworkObject");
            return netw1;
    }
    
}
