/*
 * Hands out realm ids from a counter kept in one RealmIdInfo record, stored under a fixed uuid in
 * the management repository. assignNextRealmId loads that record, creating it first if it is
 * missing, then returns its current value after incrementing the counter and saving the record.
 * Each call therefore consumes one value.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.RealmIdInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RealmIdManager
{
    private static final Logger logger = LoggerFactory.getLogger(RealmIdManager.class);

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    /**
     * When no record exists, one is built with the fixed uuid and created, so a record object is
     * returned either way.
     */
    private RealmIdInfo getRealmIdInfoFromDb(RepositoryParam repositoryParam)
    {
        RealmIdInfo realmIdInfo = managementEntityRepository.getObjectByUuid(
                RealmIdInfo.class, "00000005-0000-0000-0000-000000000001", repositoryParam);
        if (realmIdInfo == null)
        {
            // RealmIdInfo is the only, special, single entry in its table; therefore we can treat the eventual
            // null case by just creating it.
            realmIdInfo = new RealmIdInfo();
            realmIdInfo.setUuid("00000005-0000-0000-0000-000000000001");
            managementEntityRepository.create(RealmIdInfo.class, realmIdInfo, repositoryParam);
        }

        return realmIdInfo;
    }

    private RealmIdInfo saveRealmIdInfoToDb(RealmIdInfo realmRuleIdInfo, RepositoryParam repositoryParam)
    {
        if (realmRuleIdInfo != null)
            return managementEntityRepository.update(RealmIdInfo.class, realmRuleIdInfo, repositoryParam);
        return null;
    }

    public int assignNextRealmId(RepositoryParam repositoryParam)
    {
        int realmId = 0;
        RealmIdInfo realmIdInfo = getRealmIdInfoFromDb(repositoryParam);
        if (realmIdInfo == null) {
            logger.error("There was an error assigning a new RealmId!");
            return -1;
        }

        // The value read before incrementRealmId is returned. For example, a stored 3 is returned,
        // and the record is saved holding the incremented value.
        realmId = realmIdInfo.getRealmId();
        realmIdInfo.incrementRealmId();
        saveRealmIdInfoToDb(realmIdInfo, repositoryParam);
        return realmId;
    }
}
