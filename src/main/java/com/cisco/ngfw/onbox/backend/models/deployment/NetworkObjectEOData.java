/*
 * Carries a network object for deployment. Jackson passes the name, a single value, the id and an
 * fqdnId to the constructor, which stores the value as the only element of the ip list, so it is
 * written as an array under "ip".
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class NetworkObjectEOData extends BaseObjectEOData implements SqliteObjectData {

    @JsonProperty("ip")
    private List<String> ipList;

    @JsonProperty("fqdnId")
    private String fqdnId;

    public NetworkObjectEOData() {}

    /**
     * A null value is still added, giving a one-element list that holds null.
     */
    @JsonCreator
    public NetworkObjectEOData(@JsonProperty("name") String name,
                               @JsonProperty("value") String ip,
                               @JsonProperty("id") String uuid,
                               @JsonProperty("fqdnId") String fqdnId) {
        this.setName(name);
        ipList = new ArrayList<>();
        this.ipList.add(ip);
        this.setUuid(uuid);
        this.fqdnId = fqdnId;
    }
}
