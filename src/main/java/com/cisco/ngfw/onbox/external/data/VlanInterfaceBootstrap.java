/*
 * Fills the VLAN interface table at startup and relinks physical switch ports to the stored VLAN
 * entities. A full bootstrap reads the running interface configuration through
 * linaInterfaceCommunicatorUtils, converts it into VlanInterface objects and creates each one
 * through the service. A delta bootstrap only adds a disabled Vlan1 row when no stored VLAN has id
 * 1. updatePhysicalInterfaces then uses a hardware-name-to-entity map built from the database to
 * swap each switchport's VLAN references, in place, for the stored objects. Because of this, VLAN
 * entities must be stored before the swap for the lookups to find them.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.LinaInterfaceCommunicatorUtils;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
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

/** This boot strap class initializes all the Vlan interfaces based on the Lina configs during bootup
 * It also maps the physical interfaces' switch port settings to the vlan interfaces stored in db
 */


@BootstrapComponent(name = "VlanInterfaceBootstrap",
    description = "Setting up VLAN capability",
    requires = "LinaReadyBootstrapDelegate",
    timeUnit = 7L)
@Profile({"westminster-desktop-platform", "test"})

public class VlanInterfaceBootstrap extends EntityBootstrap implements PhysicalInterfaceDependentBootstrapHandler{

  // Passed with RETRY_COUNT to showRunInterfaces; the time unit is whatever that method expects.
  private final Long TIME_OUT = 30000L;
  private final Integer RETRY_COUNT = 3;
  private final ConfigurationEntityService configurationEntityService;
  private final ConfigurationEntityRepository configurationEntityRepository;
  private final LinaInterfaceCommunicatorUtils linaInterfaceCommunicatorUtils;
  private final LinaInterfaceToFDMInterfaceUtils linaInterfaceToFDMInterfaceUtils;
  protected static Logger logger = LoggerFactory.getLogger(VlanInterfaceBootstrap.class);

  

  @Autowired()
  public VlanInterfaceBootstrap(final ConfigurationEntityService configurationEntityService,
      final ConfigurationEntityRepository configurationEntityRepository,
      final LinaInterfaceCommunicatorUtils linaInterfaceCommunicatorUtils,
      final LinaInterfaceToFDMInterfaceUtils linaInterfaceToFDMInterfaceUtils) {
    this.configurationEntityService = configurationEntityService;
    this.configurationEntityRepository = configurationEntityRepository;
    this.linaInterfaceCommunicatorUtils = linaInterfaceCommunicatorUtils;
    this.linaInterfaceToFDMInterfaceUtils = linaInterfaceToFDMInterfaceUtils;
  }
  
  

  @Override
  public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
    final ServiceParam serviceParam = new ServiceParam().userName("")
        .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
    // A delta bootstrap keeps the stored VLANs and only backfills Vlan1, while a full bootstrap
    // creates one entity for every VLAN the device reports.
    if (deltaBootstrap){
      // check the existing DB entries for vlan1
      // if we have one vlanInterface a vlan1 then we don't have to do anything
      // If we donot have vlanInterface as vlan1, then make an db ently for vlan1
      final EntityList<VlanInterface> vlanInterfaceEntityList =
          configurationEntityService.getAll(VlanInterface.class,
              serviceParam);

      final boolean dbHasVlan1 =
          vlanInterfaceEntityList.getEntities().stream().anyMatch(vi -> vi.getVlanId() == 1);
      if (!dbHasVlan1) {
        VlanInterface vlanInterface = new VlanInterface();
        vlanInterface.setHardwareName("Vlan1");
        vlanInterface.setVlanId(1);
        // The backfilled Vlan1 starts disabled and is written straight through the repository
        // rather than the service.
        vlanInterface.setEnabled(false);
        configurationEntityRepository.create(VlanInterface.class, vlanInterface, serviceParam);

      }
    } else {
      VlanInterface[] linaVlanInterfacesArray;
      // Each entity is created in array order, and any NGFWApplicationException from create stops
      // the loop and propagates, so VLANs created before it stay stored.
      try {
        // we get the vlan interfaces from lina cli
        linaVlanInterfacesArray =
            linaInterfaceToFDMInterfaceUtils
                .convertLinaCliToVlanInterface(linaInterfaceCommunicatorUtils.showRunInterfaces(TIME_OUT, RETRY_COUNT));
      } catch (TimeoutException e) {
        logger.error("Unable to get interfaces from Lina", e);
        // A timeout is converted to an ApplicationException carrying a message, so the caller sees
        // an application error instead of TimeoutException.
        throw new ApplicationException(new MessageData("unable to get interfaces from Lina"));
      }

      for (final VlanInterface vlanInterface : linaVlanInterfacesArray) {
        logger.info("Bootstrapping Vlan interface: " + vlanInterface.getHardwareName());
        configurationEntityService.create(VlanInterface.class, vlanInterface, serviceParam);
      }

    }
  }

  /**
   * Replace PI vlan related settings with alive objects stored in DB
   */
  public void updatePhysicalInterfaces(final PhysicalInterface[] interfaces) {
    logger.info("Updating physical interfaces...");
    // Built once per call and shared by every interface below; a failed read raises an exception
    // before any interface is changed.
    final Map<String, VlanInterface> hardwareNameToObject = getVlanInterfaceMap();

    // Only SWITCHPORT-mode interfaces are touched; interfaces in other modes keep their settings
    // and their monitor flag.
    Arrays.stream(interfaces).filter(pi -> pi.getMode() == InterfaceModeType.SWITCHPORT)
        .forEach(pi -> {
          if (pi.getSwitchPortConfig() instanceof AccessSwitchPortConfig) {
            final AccessSwitchPortConfig accessSwitchPortConfig =
                (AccessSwitchPortConfig) pi.getSwitchPortConfig();
            // A null access VLAN is looked up under the name "Vlan1". For example, a port with no
            // access VLAN ends up referencing the stored Vlan1 entity.
            accessSwitchPortConfig.setAccessModeVlan(hardwareNameToObject.get(Optional
                .ofNullable(accessSwitchPortConfig.getAccessModeVlan())
                .map(AddressableNetworkInterface::getHardwareName).orElse("Vlan1")));
          } else if (pi.getSwitchPortConfig() instanceof TrunkSwitchPortConfig) {
            final TrunkSwitchPortConfig trunkSwitchPortConfig =
                (TrunkSwitchPortConfig) pi.getSwitchPortConfig();
            // Replaces elements by index with set, so the allowed-VLAN list keeps its identity and
            // order but must support set.
            for (int index = 0; index < trunkSwitchPortConfig.getTrunkModeAllowedVlans()
                .size(); index++) {
              final VlanInterface object = hardwareNameToObject.get(
                  trunkSwitchPortConfig.getTrunkModeAllowedVlans().get(index).getHardwareName());
              trunkSwitchPortConfig.getTrunkModeAllowedVlans().set(index, object);
            }
            // The native VLAN is resolved by hardware name in the same way as the allowed VLANs.
            trunkSwitchPortConfig.setTrunkModeNativeVlan(
                hardwareNameToObject.get(trunkSwitchPortConfig.getTrunkModeNativeVlan().getHardwareName()));
          } else if (pi.getSwitchPortConfig() == null) {
            // A switchport with no config at all gets a fresh access config on the stored Vlan1.
            final AccessSwitchPortConfig accessSwitchPortConfig = new AccessSwitchPortConfig();
            accessSwitchPortConfig.setAccessModeVlan(hardwareNameToObject.get("Vlan1"));
            pi.setSwitchPortConfig(accessSwitchPortConfig);
          }
          // Runs for every switchport-mode interface, whatever its config type, including one that
          // matched none of the branches above.
          pi.setMonitorInterface(false);
        });
  }

  private Map<String, VlanInterface> getVlanInterfaceMap() {
    // A failed database read is raised, so switchport VLAN references are never replaced by the
    // nulls of an empty map.
    Map<String, VlanInterface> hardwareNameToobject = new HashMap<>();
    try {
      final EntityList<VlanInterface> entityList =
          configurationEntityService.getAll(VlanInterface.class, new ServiceParam());
      // Keys are hardware names; two stored VLANs with the same hardware name make
      // Collectors.toMap throw IllegalStateException.
      hardwareNameToobject = entityList.getEntities().stream()
          .collect(Collectors.toMap(AddressableNetworkInterface::getHardwareName, c -> c));
    } catch (final NGFWApplicationException ngfwae) {
      logger.error("Failed to get vlan interfaces from db.", ngfwae);
      throw ngfwae.getApplicationException();
    }
    return hardwareNameToobject;
  }
}
