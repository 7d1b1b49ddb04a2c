package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * This class is used to model neighbor filter-list.
 *
 */
public class NeighborFilterList extends NestedEntity {

    /**
     * Both the AS path list and the direction are required; a filter list missing either fails
     * validation.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("An instance of type ASPathList that represents the number of an autonomous system path access list.")
    private ASPathList asPathList;

    /**
     * Uses the same FilterDirection enum as NeighborDistributeList, from the OSPF package, so
     * changes to it affect both.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Applies access list to either incoming or outgoing routes. IN applies access list to incoming advertisements from that neighbor. OUT applies access list to outgoing advertisements from that neighbor.")
    private FilterDirection filterUpdateAction;

    /**
     * Gets the AS path list instance of type {@link ASPathList} configured on FTD.
     *
     * @return ASPathList asPathList
     */
    public ASPathList getAsPathList() {
        return asPathList;
    }

    /**
     * Sets the AS path list instance of type {@link ASPathList}
     *
     * @param asPathList
     */
    public void setAsPathList(ASPathList asPathList) {
        this.asPathList = asPathList;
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
