/*
 * Abstract base for the EIGRP incoming and outgoing route filters. It carries the access list that
 * selects which networks pass, while subclasses add interface and protocol scope.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

@ApiViewerModel
public abstract class EigrpDistributeList extends NestedEntity {

    /**
     * Unlike the generic DistributeList, this access list has no NotNull constraint, so an EIGRP
     * filter without an access list still passes bean validation.
     */
    @JsonPropertyDescription("An object of type standard access list that defines which networks are to be received and which are to be suppressed in routing updates.")
    private StandardAccessList distributeAccessList;

    public StandardAccessList getDistributeAccessList() {
        return distributeAccessList;
    }

    public void setDistributeAccessList(StandardAccessList distributeAccessList) {
        this.distributeAccessList = distributeAccessList;
    }
}
