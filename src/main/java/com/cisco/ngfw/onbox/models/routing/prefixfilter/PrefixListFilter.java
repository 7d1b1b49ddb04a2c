package com.cisco.ngfw.onbox.models.routing.prefixfilter;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * The {@link PrefixListFilter} class extend {@link NestedEntity}, which defines the prefix list
 * filters that can be applied to either incoming or outgoing routes.
 */
@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class PrefixListFilter extends NestedEntity {

    /**
     * Defaults to IN, so an omitted direction filters incoming advertisements. An explicit null
     * fails validation with the nullValue message key.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Applies prefix list to either incoming or outgoing routes. " +
            "FilterDirection.IN applies prefix list to incoming advertisements from that neighbor. " +
            "FilterDirection.OUT applies prefix list to outgoing advertisements from that neighbor.")
    private FilterDirection filterDirection = FilterDirection.IN;

    /**
     * This is a getter method for {@link #filterDirection}, which applies prefix list to either
     * incoming or outgoing routes. "FilterDirection.IN" applies prefix list to incoming advertisements
     * from that neighbor. "FilterDirection.OUT" applies prefix list to outgoing advertisements from
     * that neighbor.
     * @return FilterDirection, filterDirection.
     */
    public FilterDirection getFilterDirection() {
        return filterDirection;
    }

    /**
     * This is a setter method for {@link #filterDirection}, which applies prefix list to either
     * incoming or outgoing routes. "FilterDirection.IN" applies prefix list to incoming advertisements
     * from that neighbor. "FilterDirection.OUT" applies prefix list to outgoing advertisements from
     * that neighbor.
     * @param filterDirection FilterDirection to be set for filterDirection.
     */
    public void setFilterDirection(FilterDirection filterDirection) {
        this.filterDirection = filterDirection;
    }
}
