/*
 * Creates VLAN interface records at platform startup and points switchport physical interfaces at
 * them. A full bootstrap asks Lina for its running interface configuration, converts it to
 * VlanInterface objects and creates each one through the service. A delta bootstrap only adds a
 * disabled Vlan1 when no stored VLAN has id 1. updatePhysicalInterfaces then reads the stored
 * VLANs into a map keyed by hardware name and replaces each switchport's VLAN references with the
 * stored objects of the same name. VLANs must therefore already be stored before that call, since
 * a name with no stored match resolves to null.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.LinaInterfaceCommunicatorUtils;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.InterfaceModeType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.VlanInterface;
import com.cisco.ngfw.onbox.models.switchport.AccessSwitchPortConfig;
import com.cisco.ngfw.onbox.models.switchport.TrunkSwitchPortConfig;
import com.cisco.ngfw.onbox.utils.LinaInterfaceToFDMInterfaceUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"westminster-desktop-platform", "test"})
public class VlanInterfaceBootstrap extends EntityBootstrap
    implements PhysicalInterfaceDependentBootstrapHandler {

    // The timeout value and retry count are passed to showRunInterfaces on every full bootstrap.
    private final Long TIME_OUT = 30000L;
    private final Integer RETRY_COUNT = 3;
    private final ConfigurationEntityService configurationEntityService;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final LinaInterfaceCommunicatorUtils linaInterfaceCommunicatorUtils;
    private final LinaInterfaceToFDMInterfaceUtils linaInterfaceToFDMInterfaceUtils;

    protected static Logger logger = LoggerFactory.getLogger(VlanInterfaceBootstrap.class);

    @Autowired
    public VlanInterfaceBootstrap(ConfigurationEntityService configurationEntityService,
                                  ConfigurationEntityRepository configurationEntityRepository,
                                  LinaInterfaceCommunicatorUtils linaInterfaceCommunicatorUtils,
                                  LinaInterfaceToFDMInterfaceUtils linaInterfaceToFDMInterfaceUtils) {
        super();
        this.configurationEntityService = configurationEntityService;
        this.configurationEntityRepository = configurationEntityRepository;
        this.linaInterfaceCommunicatorUtils = linaInterfaceCommunicatorUtils;
        this.linaInterfaceToFDMInterfaceUtils = linaInterfaceToFDMInterfaceUtils;
    }

    /**
     * Bootstraps the VLAN interface information when the platform starts
     * Reads the running interface configuration from Lina and creates the VLAN interfaces from it;
     * on a delta bootstrap only makes sure the Vlan1 interface exists
     *
     * @param deltaBootstrap true if the bootstrap is in the delta cycle
     * @throws ApplicationException
     */
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Internal request with an empty user name, used for both the read and the creates below.
        ServiceParam serviceParam =  new ServiceParam().userName("")
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        if (deltaBootstrap) {
            // check to see if the db is in an expected state
            EntityList<VlanInterface> vlanInterfaceEntityList =
                configurationEntityService.getAll(VlanInterface.class, serviceParam);
            // Only the VLAN id is checked, so a stored VLAN with id 1 under any hardware name
            // counts as present.
            boolean dbHasVlan1 = vlanInterfaceEntityList.getEntities().stream().anyMatch(vi -> vi.getVlanId() == 1);
            if (!dbHasVlan1) {
                VlanInterface vlanInterface = new VlanInterface();
                vlanInterface.setHardwareName("Vlan1");
                vlanInterface.setVlanId(1);
                vlanInterface.setEnabled(false);
                // Created through the repository directly, while the full path below uses the
                // service's create.
                configurationEntityRepository.create(VlanInterface.class, vlanInterface, serviceParam);
            }
        } else {
            VlanInterface[] linaVlanInterfacesArray;
            try {
                // Only a TimeoutException is caught and rethrown as an ApplicationException; any
                // other exception from the fetch or the conversion propagates unchanged.
                linaVlanInterfacesArray = this.linaInterfaceToFDMInterfaceUtils.convertLinaCliToVlanInterface(this.linaInterfaceCommunicatorUtils.showRunInterfaces(TIME_OUT, RETRY_COUNT));
            } catch (TimeoutException e) {
                logger.error("Unable to get interfaces from Lina", e);
                throw new ApplicationException(new MessageData("unable to get interfaces from Lina", new String[] {}));
            }

            // VLANs are created one at a time, so an exception from create stops the loop and
            // leaves the earlier ones already created.
            for (VlanInterface vlanInterface : linaVlanInterfacesArray) {
                logger.info("Bootstrapping Vlan interface: " + vlanInterface.getHardwareName());
                configurationEntityService.create(VlanInterface.class, vlanInterface, serviceParam);
            }
        }
    }

    @Override
    public void updatePhysicalInterfaces(PhysicalInterface[] interfaces) {
        logger.info("Updating physical interfaces...");
        // get all vlan interfaces
        // update list of allowed vlans and access vlan so that their references match newly created objects
        // switchport physical interfaces are set to non-monitored
        Map<String, VlanInterface> hardwareNameToObject = getVlanInterfaceMap();
        // Interfaces in any mode other than SWITCHPORT are left unchanged, including their monitor
        // flag.
        Arrays.stream(interfaces).filter(pi -> pi.getMode() == InterfaceModeType.SWITCHPORT)
            .forEach(pi -> {
                if (pi.getSwitchPortConfig() instanceof AccessSwitchPortConfig) {
                    AccessSwitchPortConfig accessSwitchPortConfig = (AccessSwitchPortConfig) pi.getSwitchPortConfig();
                    // For example, an access VLAN named Vlan5 is swapped for the stored object
                    // named Vlan5, and a null access VLAN becomes the stored Vlan1.
                    accessSwitchPortConfig.setAccessModeVlan(hardwareNameToObject.get(Optional.ofNullable(accessSwitchPortConfig.getAccessModeVlan())
                            .map(AddressableNetworkInterface::getHardwareName).orElse("Vlan1"))); // no access vlan set means Vlan1
                } else if (pi.getSwitchPortConfig() instanceof TrunkSwitchPortConfig) {
                    TrunkSwitchPortConfig trunkSwitchPortConfig = (TrunkSwitchPortConfig) pi.getSwitchPortConfig();
                    // Entries are replaced in place by index, so the list keeps its order and
                    // size; each entry is matched by its hardware name.
                    for(int index = 0; index < trunkSwitchPortConfig.getTrunkModeAllowedVlans().size(); index++) {
                        VlanInterface object = hardwareNameToObject.get(trunkSwitchPortConfig.getTrunkModeAllowedVlans().get(index).getHardwareName());
                        trunkSwitchPortConfig.getTrunkModeAllowedVlans().set(index, object);
                    }
                    // The native VLAN is resolved by hardware name in the same way as the allowed
                    // list.
                    trunkSwitchPortConfig.setTrunkModeNativeVlan(hardwareNameToObject.get(trunkSwitchPortConfig.getTrunkModeNativeVlan().getHardwareName()));
                } else if (pi.getSwitchPortConfig() == null) {
                    // A switchport with no config gets a new access config on the stored Vlan1.
                    AccessSwitchPortConfig accessSwitchPortConfig = new AccessSwitchPortConfig();
                    accessSwitchPortConfig.setAccessModeVlan(hardwareNameToObject.get("Vlan1"));
                    pi.setSwitchPortConfig(accessSwitchPortConfig);
                }
                // Runs for every switchport interface, whichever branch ran above, including a
                // config of any other class.
                pi.setMonitorInterface(false);
            });
    }

    // Reads every stored VLAN with a default ServiceParam. Collectors.toMap throws
    // IllegalStateException if two stored VLANs share a hardware name. A checked
    // NGFWApplicationException is rethrown as its ApplicationException, which is why this method
    // declares no throws clause.
    private Map<String, VlanInterface> getVlanInterfaceMap() {
        Map<String, VlanInterface> hardwareNameToobject = new HashMap<>();
        try {
            EntityList<VlanInterface> entityList = configurationEntityService.getAll(VlanInterface.class, new ServiceParam());
            hardwareNameToobject = entityList.getEntities().stream().collect(Collectors.toMap(VlanInterface::getHardwareName, c -> c));
        } catch (NGFWApplicationException ngfwae) {
            logger.error("Failed to get vlan interfaces from db.", ngfwae);
            throw ngfwae.getApplicationException();
        }
        return hardwareNameToobject;
    }
}
