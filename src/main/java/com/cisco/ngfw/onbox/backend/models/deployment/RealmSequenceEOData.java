/*
 * Reduces a realm sequence to its name, UUID, description and an ordered list of member realm
 * UUIDs, all set by the constructor that Jackson calls.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>RealmSequence </p>
 * 
 *
 */
public class RealmSequenceEOData extends BaseObjectEOData implements SqliteObjectData {

    private String description;
    private List<String> realms;


    @JsonCreator
    public RealmSequenceEOData(@JsonProperty("id") String _uuid, @JsonProperty("name") String _name,
            @JsonProperty("description") String _description,
            @JsonProperty("realms") List<ActiveDirectoryRealm> _realms) {

        setName(_name);
        setUuid(_uuid);

        setDescription(_description);
        // Only each realm's UUID is kept, in input order; _realms must be non-null, and an empty
        // list gives a sequence with no realms.
        realms = new ArrayList<String>();
        for (ActiveDirectoryRealm realm : _realms) {
            realms.add(realm.getUuid());
        }
    }


    public List<String> getRealms() {
        return realms;
    }

    public void setRealms(List<String> realms) {
        this.realms = realms;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
