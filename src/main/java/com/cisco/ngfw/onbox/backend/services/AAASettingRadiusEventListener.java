/*
 * Keeps the RADIUS identity-source status map in step with writes to an AAA setting, and reorders
 * a RADIUS group's sources to match its UUID list. Before a write, the stored setting is read
 * back, and the status entry for its RADIUS group is removed if one exists. After the write, a
 * status entry is created for the new group, and the group is reloaded and reordered. The two
 * hooks share state only through the status manager.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AAASettingRadiusEventListener implements AAASettingEventListener {

    private AAAIdentitySourceStatusManager aaaIdentitySourceStatusManager;
    private ConfigurationEntityRepository configurationEntityRepository;
    private static final Logger LOGGER = LoggerFactory.getLogger(AAASettingRadiusEventListener.class);

    @Autowired
    public AAASettingRadiusEventListener(AAAIdentitySourceStatusManager aaaIdentitySourceStatusManager,
            ConfigurationEntityRepository configurationEntityRepository) {
        this.aaaIdentitySourceStatusManager = aaaIdentitySourceStatusManager;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * The stored copy is checked, not the incoming entity, so the entry removed is the one for the
     * group the setting pointed to before this write; when no stored setting exists, as on a first
     * create, nothing is removed.
     */
    public void onPreWrite(AAASetting entity, ActionType actionType, RepositoryParam repositoryParam) {

        AAASetting aaaSetting = configurationEntityRepository.getObjectByUuid(AAASetting.class,
                entity.getUuid(), repositoryParam);

        if (aaaSetting != null && aaaSetting.getIdentitySourceGroup() instanceof RadiusIdentitySourceGroup &&
                aaaIdentitySourceStatusManager.getIdentitySourcesStatus(aaaSetting.getIdentitySourceGroup().getUuid())
                        != null) {
            LOGGER.info("AAASetting preWrite useLocal for the current object is:  " + aaaSetting.getUseLocal());
            aaaIdentitySourceStatusManager.removeIdentitySourceStatusMap((RadiusIdentitySourceGroup) aaaSetting
                    .getIdentitySourceGroup());
        }
    }

    public void onPostWrite(AAASetting entity, ActionType actionType, RepositoryParam repositoryParam) {
        if (entity.getIdentitySourceGroup() instanceof RadiusIdentitySourceGroup) {
            // Status is initialized from the incoming group object, before the repository reload
            // below.
            aaaIdentitySourceStatusManager.initializeIdentitySourceStatusMap((RadiusIdentitySourceGroup) entity
                    .getIdentitySourceGroup());
            RadiusIdentitySourceGroup radiusIdentitySourceGroup = configurationEntityRepository
                    .getObjectByUuid(RadiusIdentitySourceGroup.class, entity.getIdentitySourceGroup().getUuid(),
                            repositoryParam);
            List<RadiusIdentitySource> radiusProviderList = new ArrayList<>();
            // The outer loop runs over the UUIDs and the inner loop stops at the first match, so
            // the list follows UUID order: UUIDs [b, a] with loaded sources [a, b] give [b, a]. A
            // UUID with no loaded source is dropped.
            for (String radiusProviderUuid : radiusIdentitySourceGroup.getRadiusIdentitySourceUuids()) {
                for (RadiusIdentitySource radiusProvider : radiusIdentitySourceGroup.getRadiusIdentitySources()) {
                    if (radiusProvider.getUuid().equals(radiusProviderUuid)) {
                        radiusProviderList.add(radiusProvider);
                        break;
                    }
                }
            }
            radiusIdentitySourceGroup.setRadiusIdentitySources(radiusProviderList);
            // The caller's entity now holds the reloaded group with its sources in UUID order.
            entity.setIdentitySourceGroup(radiusIdentitySourceGroup);
        }
    }
}
