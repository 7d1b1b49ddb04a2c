/*
 * Adjusts the local hardware capability lists before an imported physical interface is saved, so
 * that the interface's configured speed and duplex appear among the capabilities of the matching
 * hardware entry. It reads the interface info entity keyed "default" and finds the entry by
 * hardware name. Then fixDuplex and fixSpeed each add the configured value to the entry's list
 * when it is absent. The base class's save hook runs afterwards and supplies the return value.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;
import com.cisco.ngfw.onbox.models.InterfaceInfo;
import com.cisco.ngfw.onbox.models.InterfaceInfoEntry;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;
import com.cisco.ngfw.onbox.models.PhysicalInterface;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("squid:S3740")
public class PhysicalInterfaceHaImporter extends InterfaceBaseHaImporterBase<PhysicalInterface> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PhysicalInterfaceHaImporter.class);

    @Autowired
    InterfaceInfoRepository interfaceInfoRepository;

    public PhysicalInterfaceHaImporter() {
    }

    @Override
    public boolean beforeSaveSanitizedEntity(PhysicalInterface sanitizedConfigEntity, IdEntityImportContext importContext) {

        // A null hardware name becomes a placeholder string, which is used for both logging and
        // the entry lookup.
        String hardwareName = null == sanitizedConfigEntity.getHardwareName() ? "NULL_HW_NAME":sanitizedConfigEntity.getHardwareName();
        LOGGER.debug("fixing speed and duplex for " + hardwareName);
        InterfaceInfo intfInfo = interfaceInfoRepository.getEntity("default", new RepositoryParam());
        InterfaceInfoEntry entry = intfInfo.getEntryByHardwareName(hardwareName);
        // Without a matching entry the capability lists are left alone, but the base hook still
        // runs.
        if (null == entry) {
            LOGGER.warn("no interface info entry for " + hardwareName + ", skipping speed and duplex capability correction");
        } else {
            fixDuplex(sanitizedConfigEntity, entry);
            fixSpeed(sanitizedConfigEntity, entry);
        }

        return super.beforeSaveSanitizedEntity(sanitizedConfigEntity, importContext);
    }

    /**
     * Mutates the entry's speed capability list in place. A two-item list that lacks the
     * configured speed grows to three items. A speed that is already listed, or a null speed,
     * leaves the list unchanged.
     */
    private void fixSpeed(PhysicalInterface sanitizedConfigEntity, InterfaceInfoEntry entry) {
        List<InterfaceSpeedType> speedTypeList = entry.getSpeedCapability();
        InterfaceSpeedType currentSpeed = sanitizedConfigEntity.getSpeedType();
        if (speedTypeList.contains(currentSpeed)) {
            LOGGER.debug("no need to fix, current speed is " + currentSpeed);
        } else {
            LOGGER.debug("current speed " + currentSpeed + " is not found, adding to speed list");
            if (null != currentSpeed) {
                speedTypeList.add(sanitizedConfigEntity.getSpeedType());
            }
        }
    }

    /**
     * Follows the same rule as fixSpeed, for duplex: the configured duplex is appended to the
     * entry's duplex list only when it is non-null and not already present.
     */
    private void fixDuplex(PhysicalInterface sanitizedConfigEntity, InterfaceInfoEntry entry) {
        List<InterfaceDuplexType> duplexTypeList = entry.getDuplexCapability();
        InterfaceDuplexType currentDuplex = sanitizedConfigEntity.getDuplexType();
        if (duplexTypeList.contains(currentDuplex)) {
            LOGGER.debug("no need to fix, current duplex is " + currentDuplex);
        } else {
            LOGGER.debug("current duplex " + currentDuplex + " is not found, adding to duplex list");
            if (null != currentDuplex) {
                duplexTypeList.add(sanitizedConfigEntity.getDuplexType());
            }
        }
    }
}
