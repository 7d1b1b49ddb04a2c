/*
 * Hands out realm ids from one counter record kept in the management repository under a fixed
 * UUID. assignNextRealmId loads that record through getRealmIdInfoFromDb, which creates it on
 * first use, takes the current counter value, advances the counter and writes the record back with
 * update, so each call starts from the record as the previous call saved it.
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
public class RealmIdManager {
    private static final Logger logger = LoggerFactory.getLogger(RealmIdManager.class);

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    /**
     * Looks up the counter record by its fixed UUID; when none exists yet, it builds a fresh
     * RealmIdInfo with that same UUID and persists it with create, so the later update call finds
     * it.
     */
    private RealmIdInfo getRealmIdInfoFromDb(RepositoryParam repositoryParam) {
        RealmIdInfo realmIdInfo =
                (RealmIdInfo) managementEntityRepository.getObjectByUuid(RealmIdInfo.class,
                                                             "00000005-0000-0000-0000-000000000001", repositoryParam);
        if (realmIdInfo == null) {
            realmIdInfo = new RealmIdInfo();
            realmIdInfo.setUuid("00000005-0000-0000-0000-000000000001");
            managementEntityRepository.create(RealmIdInfo.class, realmIdInfo, repositoryParam);
        }
        return realmIdInfo;
    }

    private RealmIdInfo saveRealmIdInfoToDb(RealmIdInfo realmRuleIdInfo, RepositoryParam repositoryParam) {
        if (realmRuleIdInfo != null) {
            return (RealmIdInfo) managementEntityRepository.update(RealmIdInfo.class, realmRuleIdInfo, repositoryParam);
        }
        return null;
    }

    /**
     * Assign a new realm-id and advance the stored realm-id counter in Db
     * @param repositoryParam
     * @return the assigned realm-id
     */
    public int assignNextRealmId(RepositoryParam repositoryParam) {
        int realmId = 0;
        RealmIdInfo realmIdInfo = getRealmIdInfoFromDb(repositoryParam);
        if (realmIdInfo == null) {
            logger.error("There was an error assigning a new RealmId!");
            return -1;
        }
        // The value is read before the increment, so the caller gets the stored counter and the
        // saved record holds the advanced value for the next call.
        realmId = realmIdInfo.getRealmId();
        realmIdInfo.incrementRealmId();
        saveRealmIdInfoToDb(realmIdInfo, repositoryParam);
        return realmId;
    }

}
