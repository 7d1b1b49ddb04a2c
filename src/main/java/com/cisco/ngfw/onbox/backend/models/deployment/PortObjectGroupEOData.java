package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The type Port object group EOData.
 */
public class PortObjectGroupEOData extends BaseObjectEOData implements SqliteObjectData {

    private static final String GROUP_MEMBER_TYPE = "ServiceObject";

    @JsonProperty("object_list")
    private SortedSet<String> serviceObjectUuids;

    @JsonProperty("type")
    private String memberType;

    /**
     * The constructor never fills this field, so it stays null until setServiceObjectInfo is
     * called.
     */
    @JsonProperty("object_info")
    private List<Map<String, String>> serviceObjectInfo;

    /**
     * The version and type arguments are ignored, and memberType is always set to "ServiceObject".
     */
    @JsonCreator
    public PortObjectGroupEOData(@JsonProperty("name") String name,
                                 @JsonProperty("id") String uuid,
                                 @JsonProperty("objects") LinkedHashSet<GenericPortObject> portObjects,
                                 @JsonProperty("version") String version,
                                 @JsonProperty("type") String type) {
        this.setName(name);
        this.setUuid(uuid);
        // A TreeSet keeps the uuids sorted and drops duplicates, so the output does not depend on
        // input order. For example, members c, a, a give [a, c]. A null uuid would throw
        // NullPointerException.
        SortedSet<String> objectIds = new TreeSet<>();
        // A null member set gives an empty group instead of failing.
        if (portObjects != null) {
            for (GenericPortObject portObject : portObjects) {
                objectIds.add(portObject.getUuid());
            }
        }
        setServiceObjectUuids(objectIds);
        setMemberType(GROUP_MEMBER_TYPE);
    }

    /**
     * To get the value of serviceObjectuuids setting which is a child of portobjectgroup.
     * @return serviceObjectUuids
     */
    public SortedSet<String> getServiceObjectUuids() {
        return serviceObjectUuids;
    }

    /**
     * To set the value of serviceObjectuuids setting which is a child of portobjectgroup.
     * @param serviceObjectUuids
     */
    public void setServiceObjectUuids(SortedSet<String> serviceObjectUuids) {
        this.serviceObjectUuids = serviceObjectUuids;
    }

    /**
     * To get the value of memberType setting which is a child of portobjectgroup.
     * @return memberType
     */
    public String getMemberType() {
        return memberType;
    }

    /**
     * To set the value of memberType setting which is a child of portobjectgroup.
     * @param memberType
     */
    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    /**
     * To get the value of serviceObjectInfo setting which is a child of portobjectgroup.
     * @return serviceObjectInfo
     */
    public List<Map<String, String>> getServiceObjectInfo() {
        return serviceObjectInfo;
    }

    /**
     * To set the value of serviceObjectInfo which is a child of portobjectgroup.
     * @param serviceObjectInfo
     */
    public void setServiceObjectInfo(List<Map<String, String>> serviceObjectInfo) {
        this.serviceObjectInfo = serviceObjectInfo;
    }
}
