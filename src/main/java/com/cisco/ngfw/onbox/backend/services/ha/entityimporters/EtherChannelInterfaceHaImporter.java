/*
 * Widens the speed and duplex capability lists before an EtherChannel interface is saved. It edits
 * the matching hardware entry in the device's default InterfaceInfo so those lists include the
 * interface's configured speed and duplex. It then hands over to the interface base hook, which
 * reuses failover interface node ids. The capability lists are changed in place on the entry
 * returned by the repository; this class itself never saves InterfaceInfo.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceInfoEntry;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EtherChannelInterfaceHaImporter extends InterfaceBaseHaImporterBase<EtherChannelInterface> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EtherChannelInterfaceHaImporter.class);

    @Autowired
    InterfaceInfoRepository interfaceInfoRepository;

    @Override
    public boolean beforeSaveSanitizedEntity(EtherChannelInterface sanitizedConfigEntity, IdEntityImportContext importContext) {

        // A null hardware name is replaced by the placeholder NULL_HW_NAME for both logging and
        // the entry lookup. That lookup finds an entry only if one carries that exact name.
        String hardwareName = (null == sanitizedConfigEntity.getHardwareName()) ? "NULL_HW_NAME" : sanitizedConfigEntity.getHardwareName();
        LOGGER.debug("fixing speed and duplex for EtherChannel Interface:  " + hardwareName);
        // Reads the InterfaceInfo entity keyed default. A null return would throw at the next
        // line.
        InterfaceInfo intfInfo = interfaceInfoRepository.getEntity("default", new RepositoryParam());
        InterfaceInfoEntry entry = intfInfo.getEntryByHardwareName(hardwareName);

        // With no entry for this hardware name, both fixes are skipped, but the base hook below
        // still runs.
        if (null == entry) {
            LOGGER.info("no interface info entry for " + hardwareName + ", skipping speed and duplex capability correction");
        } else {
            fixDuplex(sanitizedConfigEntity, entry);
            fixSpeed(sanitizedConfigEntity, entry);
        }
        // Delegates so the failover node-id matching in InterfaceBaseHaImporterBase also applies.
        // Its result becomes this method's result.
        return super.beforeSaveSanitizedEntity(sanitizedConfigEntity, importContext);
    }

    /**
     * Appends the configured speed to the entry's speed capability list when it is missing. A list
     * without the configured speed gains it as its last element. A null speed is logged as missing
     * but is never added.
     */
    private void fixSpeed(EtherChannelInterface sanitizedConfigEntity, InterfaceInfoEntry entry) {
        List<InterfaceSpeedType> speedTypeList = entry.getSpeedCapability();
        InterfaceSpeedType currentSpeed = sanitizedConfigEntity.getSpeedType();

        // contains compares with equals, so a speed already listed leaves the list unchanged and
        // no duplicate is added.
        if (speedTypeList.contains(currentSpeed)) {
            LOGGER.debug("no need to fix, current speed is " + currentSpeed);
        } else {
            LOGGER.debug("current speed " + currentSpeed + " is not found, adding to speed list");
            if(null != currentSpeed) {
                speedTypeList.add(sanitizedConfigEntity.getSpeedType());
            }
        }
    }

    /**
     * Applies the same rule as fixSpeed to the duplex capability list. A missing non-null duplex
     * type is appended; null is only logged.
     */
    private void fixDuplex(EtherChannelInterface sanitizedConfigEntity, InterfaceInfoEntry entry) {
        List<InterfaceDuplexType> duplexTypeList = entry.getDuplexCapability();
        InterfaceDuplexType currentDuplex = sanitizedConfigEntity.getDuplexType();

        if (duplexTypeList.contains(currentDuplex)) {
            LOGGER.debug("no need to fix, current duplex is " + currentDuplex);
        } else {
            LOGGER.debug("current duplex " + currentDuplex + " is not found, adding to duplex list");
            if(null != currentDuplex) {
                duplexTypeList.add(sanitizedConfigEntity.getDuplexType());
            }
        }
    }
}
