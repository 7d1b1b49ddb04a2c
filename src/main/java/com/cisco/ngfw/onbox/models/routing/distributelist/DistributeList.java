/*
 * Abstract base for the incoming and outgoing route filters in this package. It holds the standard
 * access list that decides which networks in routing updates are accepted or suppressed, and
 * subclasses add the direction-specific interface or protocol fields.
 */
package com.cisco.ngfw.onbox.models.routing.distributelist;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class DistributeList extends NestedEntity {

    /**
     * Required. Bean validation rejects any filter whose access list is null, while every field
     * the subclasses add may be left null.
     */
    @NotNull
    @JsonPropertyDescription("An object of type standard access list that defines which networks are to be received and which are to be suppressed in routing updates")
    private StandardAccessList accessList;

    public StandardAccessList getAccessList() {
        return accessList;
    }

    public void setAccessList(StandardAccessList accessList) {
        this.accessList = accessList;
    }
}
