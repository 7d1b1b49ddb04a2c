/*
 * Builds the JSON body for a page of entities: a Paging block computed from the request reference
 * and counts, plus one RESTResponse per non-null entity, each linked under the same reference.
 */
package com.cisco.ngfw.onbox.rest.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.restlet.data.Reference;

@ApiViewerIgnore
public class PaginatedRESTResponse {

    private Collection<RESTResponse> items;

    private Paging                   paging;

    /**
     * Kept only to build item links; Jackson leaves it out of the output.
     */
    @JsonIgnore
    private Reference                resourceRef;

    public PaginatedRESTResponse(Collection<? extends IdEntity> entities,
                                 Class<? extends IdEntity> resourceClass,
                                 Reference resourceRef,
                                 Long limit,
                                 Long offset,
                                 Long count,
                                 String filter,
                                 String sortCriteria) {
        // Must be assigned before transformToRESTResponse runs, because that method reads this
        // field rather than the constructor parameter.
        this.resourceRef = resourceRef;
        this.paging = new Paging(resourceRef, limit, offset, count, filter, sortCriteria);
        this.items = transformToRESTResponse(entities);
    }

    private Collection<RESTResponse> transformToRESTResponse(Collection<? extends IdEntity> entities) {
        List<RESTResponse> restResponseList = new ArrayList<>();
        for (IdEntity entity : entities) {
            // Null entries are dropped, so items can be shorter than entities; a null collection
            // would throw in the loop.
            if (entity != null)
                restResponseList.add(toRESTResponse(entity, resourceRef));
        }
        return restResponseList;
    }

    /**
     * Subclasses can override this to produce a different item wrapper per entity.
     */
    protected RESTResponse toRESTResponse(IdEntity idEntity, Reference resourceRef) {
        return new RESTResponse(idEntity, resourceRef);
    }

    public Collection<RESTResponse> getItems() {
        return this.items;
    }

    public Paging getPaging() {
        return paging;
    }
}
