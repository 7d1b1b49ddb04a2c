package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.RealmSequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Keeps the realm order across a write and read by storing it as a separate list of UUIDs and
 * rebuilding the realm list from that list after each read.
 */
@Component
public class RealmSequenceDbEventHandler implements ConfigEntityDbEventHandler<RealmSequence> {

    /**
     * Saves the realm ordering as a list of UUIDs.
     */
    @Override
    public void beforeDbWriteEvent(RealmSequence entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        List<ActiveDirectoryRealm> realms = entity.getRealms();

        List<String> realmUuidOrder = new ArrayList<>();
        // The loop keeps list order, so the stored UUID order matches the realm order at write
        // time.
        for (ActiveDirectoryRealm realm: realms) {
            realmUuidOrder.add(realm.getUuid());
        }
        entity.setRealmUuidOrder(realmUuidOrder);
    }

    /**
     * Sorts the realms based on the realm uuid ordering.
     */
    public void afterDbReadEvent(Collection<RealmSequence> entities, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
        for (RealmSequence realmSequence : entities) {
            realmSequence.setRealms(sortRealms(realmSequence.getRealms(), realmSequence.getRealmUuidOrder()));
        }
    }

    /**
     * Sort realms based on the uuid order.
     */
    private List<ActiveDirectoryRealm> sortRealms(List<ActiveDirectoryRealm> realms, List<String> realmUuidOrder) {
        List<ActiveDirectoryRealm> sortedRealms = new ArrayList<>();
        // An empty or null realm list gives an empty result even if the UUID order is not empty.
        if (null == realms || realms.isEmpty()) {
            return sortedRealms;
        }

        // Store the active directory realm objects in a hash map keyed by the uuid.
        Map<String, ActiveDirectoryRealm> realmLookUpMap = new HashMap<>();
        // A duplicate UUID keeps the last realm seen under that key.
        for (ActiveDirectoryRealm realm: realms) {
            realmLookUpMap.put(realm.getUuid(), realm);
        }

        // Sort the realms based on the realm uuid ordering.
        for (String realmUuid: realmUuidOrder) {
            // The result follows the stored UUID order, not the order the realms came back in. A
            // UUID with no matching realm adds null here, and a realm whose UUID is missing from
            // the order is dropped.
            sortedRealms.add(realmLookUpMap.get(realmUuid));
        }
        return sortedRealms;
    }
}
