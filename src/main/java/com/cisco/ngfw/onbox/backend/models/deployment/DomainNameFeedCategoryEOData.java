package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.securityintelligence.DNSListType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DNS domain feed category EO (Element Object) for writing into sqlite db.
 */
public class DomainNameFeedCategoryEOData extends DNSListObjectEOData {
    /**
     * Categories are system objects, so systemObject = "true".
     */
    private String systemObject;

    /**
     * Jackson maps the JSON "id" property to the UUID; the list type is always CATEGORY regardless
     * of input.
     */
    @JsonCreator
    public DomainNameFeedCategoryEOData(@JsonProperty("name") String name,
                                        @JsonProperty("id") String uuid) {
        super(name, uuid, DNSListType.CATEGORY.getValue());
        // Stored as the string "true", not a boolean, matching the field comment.
        setSystemObject("true");
    }

    public String getSystemObject() {
        return systemObject;
    }

    public void setSystemObject(String systemObject) {
        this.systemObject = systemObject;
    }

}
