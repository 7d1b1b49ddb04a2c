/*
 * Reduces a network object group to its name, id and the uuids of its members for deployment.
 * Jackson hands the constructor the full member objects, but only their uuids are kept, in the
 * set's insertion order. The member type is fixed to "NetworkObject" and written under "type".
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Class to describe data related to NetworkObjectGroups
 */
@SuppressWarnings("unused")
public class NetworkObjectGroupEOData extends BaseObjectEOData implements SqliteObjectData {

    private static final String GROUP_MEMBER_TYPE = "NetworkObject";

    @JsonProperty("object_list")
    private List<String> networkObjectUuids;

    @JsonProperty("type")
    private String memberType;

    /**
     * The type argument is not read; the constant is used instead. networkObjects must not be
     * null, because it is iterated directly, and an empty set gives an empty uuid list.
     */
    @JsonCreator
    public NetworkObjectGroupEOData(@JsonProperty("name") String name,
                                    @JsonProperty("objects") LinkedHashSet<NetworkObjectBase> networkObjects,
                                    @JsonProperty("id") String uuid,
                                    @JsonProperty("type") String type) {
        this.setName(name);
        this.setUuid(uuid);
        this.networkObjectUuids = new ArrayList<>();
        for(NetworkObjectBase networkObject:networkObjects) {
            this.networkObjectUuids.add(networkObject.getUuid());
        }
        this.memberType = GROUP_MEMBER_TYPE;
    }

    /**
     * Lets code replace the fixed member type after construction.
     */
    public void setType(String memberType) {
        this.memberType = memberType;
    }

    public String getType() {
        return memberType;
    }

    public List<String> getNetworkObjectUuids() {
        return networkObjectUuids;
    }

    public void setNetworkObjectUuids(List<String> networkObjectUuids) {
        this.networkObjectUuids = networkObjectUuids;
    }
}
