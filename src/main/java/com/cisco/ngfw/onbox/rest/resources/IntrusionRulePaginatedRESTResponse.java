/*
 * Paginated REST response for intrusion rules whose paging object replaces the inherited one. The
 * constructor builds both, and getPaging returns the custom IpsPaging, which decides the next link
 * and clamps negative counts.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.rest.models.PaginatedRESTResponse;
import com.cisco.ngfw.onbox.rest.models.Paging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.restlet.data.Reference;

/**
 * This class implements the necessary PaginatedRESTResponse needed by
 * IntrusionRuleUpdateOnlyResource, with its own paging that computes the
 * next link.
 */
public class IntrusionRulePaginatedRESTResponse extends PaginatedRESTResponse {
    private IpsPaging ipsCustomPaging;

    public IntrusionRulePaginatedRESTResponse(Collection<? extends IdEntity> entities,
                        Class<? extends IdEntity> resourceClass, Reference resourceRef,
                        Long limit, Long offset, Long count, String filter, String sortCriteria)
    {
        super(entities, resourceClass, resourceRef, limit, offset, count, filter, sortCriteria);
        ipsCustomPaging = new IpsPaging(resourceRef, limit, offset, count, filter, sortCriteria);
    }

    /**
     * Getter for paging
     * @return {@link #ipsCustomPaging}.
     */
    public Paging getPaging() {
        return ipsCustomPaging;
    }


    /**
     * Inner class that replaces the next list once the base paging is set up. A next link is added
     * when the count is -1 or exceeds offset + limit: count 1200, offset 500, limit 500 gives 1200
     * > 1000 and a next link, while count 1000 gives none. Any negative count is then reported as
     * 0.
     */
    class IpsPaging extends Paging {
        public IpsPaging(Reference resourceRef, Long limit, Long offset, Long count, String filter, String sortCriteria) {
            super(resourceRef, limit, offset, count, filter, sortCriteria);

            List<String> nextUrl = new ArrayList<>();

            if (count.equals(-1L) || (count > (offset + limit))) {
                nextUrl.add(constructNextUrl(resourceRef, filter, sortCriteria));
            }
            setNext(nextUrl);
            if (count < 0) {
                setCount(0L);
            }
        }
    }
}
