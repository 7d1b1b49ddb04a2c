package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.TypeCondition;

/**
 * An application type of an application entry, written as its key ("isServer", "isClient" or
 * "isWebApp").
 */
public class ApplicationTypeEOData {

    private String type;

    public ApplicationTypeEOData(TypeCondition typeCondition) {
        this.type = typeCondition.getApplicationType().getTypeString();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
