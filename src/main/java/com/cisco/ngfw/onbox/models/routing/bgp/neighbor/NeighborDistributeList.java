package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * This class is used to filter routing information to or from BGP neighbors.
 *
 */
public class NeighborDistributeList extends NestedEntity {

    /**
     * Both the access list and the direction are required; a distribute list missing either fails
     * validation.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("An instance of type StandardAccessList that represents the name of a standard access list.")
    private StandardAccessList accessListName;

    /**
     * Shares FilterDirection with the OSPF models, so changing that enum affects both protocols.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Applies access list to either incoming or outgoing routes. IN applies access list to incoming advertisements from that neighbor. OUT applies access list to outgoing advertisements from that neighbor.")
    private FilterDirection filterUpdateAction;

    /**
     * Gets Access List Name "name" attribute of accessList Object configured on FTD.
     *
     * @return AccessList name
     */
    public StandardAccessList getAccessListName() {
        return accessListName;
    }

    /**
     * Sets the value of 'name' attribute for accessList Object configured on FTD.
     *
     * @param accessListName
     */
    public void setAccessListName(StandardAccessList accessListName) {
        this.accessListName = accessListName;
    }

    /**
     * Gets the direction 'in' or 'out' the access list is applied to.
     *
     * @return FilterDirection filterUpdateAction
     */
    public FilterDirection getFilterUpdateAction() {
        return filterUpdateAction;
    }

    /**
     * Sets the direction 'in' or 'out' the access list is applied to.
     *
     * @param filterUpdateAction
     */
    public void setFilterUpdateAction(FilterDirection filterUpdateAction) {
        this.filterUpdateAction = filterUpdateAction;
    }

}
