/*
 * Reduces a group of external CA certificates to its name, id and member uuids for deployment, the
 * same way the network object group record does. The constructor collects each certificate's uuid
 * from a HashSet, so object_list has no defined order. It fixes the member type to
 * "PKI_ExternalCert", which is written under "type".
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings("unused")
public class PKI_ExternalCACertGroupEOData extends BaseObjectEOData implements SqliteObjectData {

    private static final String GROUP_MEMBER_TYPE = "PKI_ExternalCert";

    @JsonProperty("object_list")
    private List<String> certificateObjectUuids;

    @JsonProperty("type")
    private String memberType;

    /**
     * The type argument is not read. certificateObjects must be non-null, since it is iterated
     * directly; an empty set yields an empty uuid list.
     */
    @JsonCreator
    public PKI_ExternalCACertGroupEOData(@JsonProperty("name") String name,
                                    @JsonProperty("objects") HashSet<ExternalCACertificate> certificateObjects,
                                    @JsonProperty("id") String uuid,
                                    @JsonProperty("type") String type) {
        this.setName(name);
        this.setUuid(uuid);
        this.certificateObjectUuids = new ArrayList<>();
        for(ExternalCACertificate cert:certificateObjects) {
            this.certificateObjectUuids.add(cert.getUuid());
        }
        this.memberType = GROUP_MEMBER_TYPE;
    }

    public void setType(String memberType) {
        this.memberType = memberType;
    }

    public String getType() {
        return memberType;
    }

    public List<String> getCertificateObjectUuids() {
        return certificateObjectUuids;
    }

    public void setCertificateObjectUuids(List<String> certificateObjectUuids) {
        this.certificateObjectUuids = certificateObjectUuids;
    }
}
