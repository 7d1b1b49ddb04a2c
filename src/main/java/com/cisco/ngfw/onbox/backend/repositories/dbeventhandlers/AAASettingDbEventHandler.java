/*
 * Keeps the identity source status manager's per-group status map in step with AAA settings as
 * they are written. The before-write hook clears the status map of the RADIUS group held by the
 * stored setting, and the after-write hook sets one up for the RADIUS group of the written
 * setting. Between them, a setting that moves to another group drops the old group's entry and
 * gains the new one. Groups of other types are ignored by both hooks.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.AAAIdentitySourceStatusManager;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AAASettingDbEventHandler extends ConfigEntityDbEventHandlerBase<AAASetting> {

    @Autowired
    AAAIdentitySourceStatusManager aaaIdentitySourceStatusManager;

    @Autowired
    NGFWCache ngfwCache;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Loading settings changes no status state, so this hook is left empty.
     */
    public void afterDbReadEvent(Collection<AAASetting> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {

    }

    @Override
    public void afterDbWriteEvent(AAASetting entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Setting up a map happens only for RADIUS groups; any other group type leaves the manager
        // untouched.
        if (entity.getIdentitySourceGroup() instanceof RadiusIdentitySourceGroup) {
            aaaIdentitySourceStatusManager.initializeIdentitySourceStatusMap((RadiusIdentitySourceGroup) entity.getIdentitySourceGroup());
        }
    }

    @Override
    public void beforeDbWriteEvent(AAASetting entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // The stored copy is read, not the incoming entity, so the group cleared is the one being
        // replaced; the null check covers the case where no stored copy is returned.
        AAASetting aaaSetting = configurationEntityRepository.getObjectByUuid(AAASetting.class, entity.getUuid(), repositoryParam);
        // Removal is done only when the manager already holds status for that group uuid.
        if ((aaaSetting != null) && (aaaSetting.getIdentitySourceGroup() instanceof RadiusIdentitySourceGroup)
                && (aaaIdentitySourceStatusManager.getIdentitySourcesStatus(aaaSetting.getIdentitySourceGroup().getUuid()) != null)) {
                aaaIdentitySourceStatusManager.removeIdentitySourceStatusMap((RadiusIdentitySourceGroup) aaaSetting.getIdentitySourceGroup());
            }
        }
}
