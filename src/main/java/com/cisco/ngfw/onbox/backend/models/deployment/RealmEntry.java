package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.RealmSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * The realm an identity rule takes its users from: one realm, or a realm sequence with the uuids
 * of its realms in order.
 */
public class RealmEntry implements SqliteObjectData {

    public String id;

    public Integer realmId;

    public List<String> realms = new ArrayList<>();

    public RealmEntry(IdentityRealmBase realm) {
        this.id = realm.getUuid();
        this.realmId = realm.getRealmId();
    }

    public RealmEntry(RealmSequence realmSequence) {
        this.id = realmSequence.getUuid();
        realmSequence.getRealms().forEach(realm -> this.realms.add(realm.getUuid()));
    }
}
