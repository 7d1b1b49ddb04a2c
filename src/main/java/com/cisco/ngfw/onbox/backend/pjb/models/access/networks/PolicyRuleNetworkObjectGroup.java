/*
 * Builds a network group entry, always typed GROUP, with value taken from id and count set to the
 * number of member network objects.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.networks;

import com.cisco.ngfw.onbox.models.NetworkObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;

public class PolicyRuleNetworkObjectGroup extends BaseNetwork {

    private Integer count;

    @JsonCreator
    public PolicyRuleNetworkObjectGroup(@JsonProperty("id") final String uuid, @JsonProperty("name") final String name,
            @JsonProperty("type") final String ignoreType, @JsonProperty("networkObjects") final LinkedHashSet<NetworkObject> networkObjects) {
        this.type = BaseNetworkType.GROUP;
        // A null member set gives 0, so count is never null right after construction, though
        // setCount may later set it to null.
        this.count = (networkObjects == null) ? 0 : networkObjects.size();
        this.name = name;
        this.value = uuid;
    }

    public Integer getCount() {
        return this.count;
    }

    public void setCount(final Integer count) {
        this.count = count;
    }

}
