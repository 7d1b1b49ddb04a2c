/*
 * Fills BGP general settings imported from versions starting with "6.5.0" with values read from
 * the first BGP object already in the repository. IPv4 address family settings are preferred; when
 * only IPv6 is set, just the aggregate timer and scan time are copied. A wrong entity class raises
 * an exception. Every other version goes straight to the base transform.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGeneralSettings;

import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 *  Handle upgrades from 6.5.0 for {@link BGPGeneralSettings}
 *
 * The next hop trigger settings, aggregate timer and scan time are
 * copied from the address family settings of the existing BGP object
 * into the BGPGeneralSettings object.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("BGPGeneralSettingUpgradeHandler")
public class BGPGeneralSettingUpgradeHandler extends ConfigEntityHandler {
    /**
     * Injected through the constructor and used only to read the stored BGP objects.
     */
    private ConfigurationEntityRepository configurationEntityRepository;
    private static final Logger LOGGER = Logger.getLogger(BGPUpgradeHandler.class);

    @Autowired
    public BGPGeneralSettingUpgradeHandler(ConfigurationEntityRepository repository) {
        super();
        this.configurationEntityRepository = repository;
    }

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass,
                                                T entity,
                                                String originalSwVersion,
                                                Map<String, UpgradeHandler> handlersMap,
                                                IdEntityImportContext context,
                                                ImporterParam param) throws NGFWApplicationException {

        // isAssignableFrom accepts BGPGeneralSettings and its subclasses; any other class raises
        // an error with the VAL.upgradeIncorrectTypeInvocation key.
        if(!BGPGeneralSettings.class.isAssignableFrom(entityClass)) {
            LOGGER.error("BGPGeneralSettingUpgradeHandler does not support types other than BGPGeneralSettings");
            throw new NGFWApplicationException(new ApplicationException("VAL.upgradeIncorrectTypeInvocation"));
        }
        BGPGeneralSettings bgpGeneralSettingsEntity = (BGPGeneralSettings) entity;
        // For sources other than 6.5.0 the entity is handed to the base transform with no fields
        // copied.
        if(!isUpgradeFrom650Version(originalSwVersion)) {
            return super.transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);
        }
        // The read uses a RepositoryParam tagged as an upgrade import or export request, not the
        // ImporterParam passed in.
        RepositoryParam repositoryParam = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT);
        EntityList<BGP> bgpObjEntityList = configurationEntityRepository.getAll(BGP.class, repositoryParam);
        // When no BGP object exists, the general settings keep their imported values.
        if(Objects.nonNull(bgpObjEntityList) && null != bgpObjEntityList.getEntities() && bgpObjEntityList.getEntities().size() > 0) {
            BGP bgpObj = bgpObjEntityList.getEntities().iterator().next();
            if(Objects.nonNull(bgpObj)) {
                // When both families are set, the IPv4 values win and the IPv6 ones are ignored.
                if(Objects.nonNull(bgpObj.getAddressFamilyIPv4())) {
                    bgpGeneralSettingsEntity.setBgpNextHopTriggerDelay(bgpObj.getAddressFamilyIPv4().getBgpNextHopTriggerDelay());
                    bgpGeneralSettingsEntity.setBgpNextHopTriggerEnable(bgpObj.getAddressFamilyIPv4().getBgpNextHopTriggerEnable());
                    bgpGeneralSettingsEntity.setAggregateTimer(bgpObj.getAddressFamilyIPv4().getAggregateTimer());
                    bgpGeneralSettingsEntity.setScanTime(bgpObj.getAddressFamilyIPv4().getScanTime());
                } else if(Objects.nonNull(bgpObj.getAddressFamilyIPv6())){
                    // Only ipv6 is configured
                    bgpGeneralSettingsEntity.setAggregateTimer(bgpObj.getAddressFamilyIPv6().getAggregateTimer());
                    bgpGeneralSettingsEntity.setScanTime(bgpObj.getAddressFamilyIPv6().getScanTime());
                }
            }
        }
        // The base transform runs after the copy, so it sees the updated timer and scan values.
        return super.transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);
    }
    private boolean isUpgradeFrom650Version(String originalSwVersion) {
        return originalSwVersion.startsWith("6.5.0");
    }
}
