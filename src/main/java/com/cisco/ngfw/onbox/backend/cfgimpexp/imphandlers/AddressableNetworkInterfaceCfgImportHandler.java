/*
 * Guards interface import so that it does not change interfaces used by the high-availability
 * settings. Once the inherited pre-conversion check passes, CREATE entries are accepted at once.
 * For physical or EtherChannel interfaces being changed or deleted, the HA configuration is read
 * from the import object cache, or loaded from the repository and then cached. The entry is
 * blocked if its hardwareName matches the failover or stateful failover interface, or a member of
 * an EtherChannel used as either. In that case a DELETE fails the import, and any other action
 * skips the entry by returning false. EtherChannel member lookups use the same
 * cache-then-repository order.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.fasterxml.jackson.databind.JsonNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AddressableNetworkInterfaceCfgImportHandler<T extends AddressableNetworkInterface>
extends NetworkInterfaceImportHandlerBase<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AddressableNetworkInterfaceCfgImportHandler.class);
    /**
     * JSON field of the imported entry that is compared with hardware names held by the HA
     * configuration.
     */
    private static final String HARDWARE_NAME = "hardwareName";

    /**
     * Fallback source for the HA configuration and EtherChannel objects that are not yet in the
     * import object cache.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public boolean beforeConvertToSqliteEntry(Class<? extends T> modelClass, JsonNode jsonNode, ImportEntityWrapper entityWrapper,
            CfgImportContext importContext) throws ConfigImportFailedException {
        boolean result = super.beforeConvertToSqliteEntry(modelClass, jsonNode, entityWrapper, importContext);
        // A false from the base class means the entry is already excluded, so the HA check is
        // skipped.
        if (!result) {
            return result;
        }

        // valueOf throws IllegalArgumentException for a name that is not a constant, and
        // NullPointerException for null.
        ConfigFileDataUtils.TextRowActionType actionOnEntity = ConfigFileDataUtils.TextRowActionType.valueOf(entityWrapper.getAction());
        // A newly created interface is not checked against the HA configuration; only other
        // actions reach the HA test.
        if (ConfigFileDataUtils.TextRowActionType.CREATE.equals(actionOnEntity)) {
            LOGGER.debug("no need for HA dependency check if creating network intf");
            return result;
        }

        /* check for physical or EtherChannel intfs that might be part of HA config */
        if ((PhysicalInterface.class.isAssignableFrom(modelClass)) ||
                EtherChannelInterface.class.isAssignableFrom(modelClass)) {

            LOGGER.debug("checking import object cache for HAConfiguration");
            // Looked up under a fixed UUID. Storing it after the first repository read lets later
            // interface entries in the same import reuse it.
            HAConfiguration haConfiguration = (HAConfiguration) importContext.getObjectCache().getCachedEntity("76ha83ga-c872-11f2-8be8-8e45bb1943c0");
            if (null == haConfiguration) {
                LOGGER.debug("could not find HA configuration in object cache, getting from db");
                haConfiguration = configurationEntityRepository.getObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", importContext.getImportParam());
                importContext.getObjectCache().storeEntity(haConfiguration);
            }

            // Null only when the field is absent; that case is rejected just below.
            String hardwareName = (null == jsonNode.get(HARDWARE_NAME)? null : jsonNode.get(HARDWARE_NAME).asText());
            if (hardwareName == null) {
                LOGGER.error("hardwarename can't be null, how did this happen?");
                throw new ConfigImportFailedException("null hardware name in imported interface entry");
            }
            // Either HA interface may be unset; the null checks below let an unset one simply not
            // match.
            InterfaceBase failoverIntf = haConfiguration.getFailoverInterface();
            InterfaceBase statefulIntf = haConfiguration.getStatefulFailoverInterface();
            // Example: an edit for hardware name X while X is the failover interface matches the
            // first test, so the entry is skipped. The same entry with action DELETE throws
            // instead. The EtherChannel member search runs only when neither direct test matches.
            if (((null != failoverIntf && hardwareName.equals(failoverIntf.getHardwareName())) ||
                    (null != statefulIntf && hardwareName.equals(statefulIntf.getHardwareName()))) ||
                    isPhysIntfMemberOfEtherChannelHAIntf(hardwareName, failoverIntf, statefulIntf,importContext)) {
                if (ConfigFileDataUtils.TextRowActionType.DELETE.equals(actionOnEntity)) {
                    String msg = "interface entity " + hardwareName + " is currently being used " +
                            " in HA configuration and cannot be deleted.";
                    LOGGER.error(msg);
                    throw new ConfigImportFailedException(msg);
                }
                LOGGER.warn("interface entity " + hardwareName + " is being used in HAConfiguration and cannot be edited, so it will be skipped for import. " +
                        "Note that  in the case that this interface is used in other configuration,  import can still fail during validation.");
                return false; // skip entity from config import since we have checked it is part of HA config.
            }
        }
        return result;
    }

    /**
     * Returns true when the hardware name belongs to a member of whichever HA interface is an
     * EtherChannel. Null or non-EtherChannel HA interfaces contribute false. Through the
     * short-circuit or, the stateful interface is not searched once the failover interface has
     * matched.
     */
    private boolean isPhysIntfMemberOfEtherChannelHAIntf(String intfHardwareName,
            InterfaceBase failoverIntf, InterfaceBase statefulFailoverIntf,
            CfgImportContext importContext) {

        boolean isPartOfEither = false;
        if (null != failoverIntf && failoverIntf instanceof EtherChannelInterface) {
            isPartOfEither =  isInterfacePartOfEtherChannel(intfHardwareName, (EtherChannelInterface) failoverIntf, importContext);
        }
        if (null != statefulFailoverIntf && statefulFailoverIntf instanceof EtherChannelInterface) {
            isPartOfEither = isPartOfEither || isInterfacePartOfEtherChannel(intfHardwareName, (EtherChannelInterface)statefulFailoverIntf, importContext);
        }
        return isPartOfEither;
    }

    /**
     * Checks whether the physical interface is part of EtherChannel interface used as HA Failover Interface or Stateful Failover Interface
     * @param intfHardwareName   -   hardware name of the physical interface
     * @param ecIntf    -  EtherChannel interface used as HA Failover Interface or Stateful Failover Interface
     * @param importContext
     * @return True if the physical interface is part of EtherChannel Interface used as HA Failover Interface or Stateful Failover Interface
     */
    private boolean isInterfacePartOfEtherChannel(String intfHardwareName,
            EtherChannelInterface ecIntf, CfgImportContext importContext) {
        // The EtherChannel referenced by the HA configuration supplies only its UUID; the cached
        // or freshly loaded object supplies the member list.
        EtherChannelInterface etherChannelInterface = 
                (EtherChannelInterface) importContext.getObjectCache().getCachedEntity(ecIntf.getUuid());
        if (null == etherChannelInterface) {
            LOGGER.debug("could not find Etherchannel Failover interface configuration in object cache, getting from db");
            etherChannelInterface = configurationEntityRepository.getObjectByUuid(EtherChannelInterface.class, ecIntf.getUuid(), importContext.getImportParam());
            importContext.getObjectCache().storeEntity(etherChannelInterface);
        }
        // If no EtherChannel is found, the method returns false rather than failing.
        if (null != etherChannelInterface) {
            // Members are compared by hardware name only, and the first match returns true.
            for (InterfaceBase memIntf : etherChannelInterface.getMemberInterfaces()) {
                if (intfHardwareName.equals(memIntf.getHardwareName())) {
                    LOGGER.info ("Physical Interface {} is part of EtherChannel Interface {} which is a HA Failover or Stateful Failover Interface. Skip importing this Physical Interface.", 
                            intfHardwareName, etherChannelInterface.getHardwareName());
                    return true;
                }
            }
        }
        return false;
    }
}
