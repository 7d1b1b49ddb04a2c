/*
 * Computes the paging block of a list response: a clamped offset, an effective limit, the total
 * count, and at most one next and one prev link, each rebuilt from the resource's base reference
 * with limit, offset, filter and sort query parameters. The constructor sets the fields before
 * calling the link builders, which read limit and offset from the fields rather than the
 * arguments.
 */
package com.cisco.ngfw.onbox.rest.models;

import com.cisco.ngfw.onbox.annotations.ApiFieldRequired;
import com.cisco.ngfw.onbox.annotations.ApiViewerModel;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.Reference;

@ApiViewerModel(formatType=ApiViewerModel.FormatType.COMPLETE)
public class Paging {

    public static final Long DEFAULT_LIMIT = 10L;

    @ApiFieldRequired
    private List<String> prev;

    @ApiFieldRequired
    private List<String> next;

    @ApiFieldRequired
    private Long             limit;

    @ApiFieldRequired
    private Long             offset;

    @ApiFieldRequired
    private Long             count          = 0L;

    @ApiFieldRequired
    private Integer          pages          = 0;

    public Paging(Reference resourceRef,
                  Long limit,
                  Long offset,
                  Long count,
                  String filter,
                  String sortCriteria) {
        // An offset below 1 skips nothing and a limit below 1 limits nothing (the -1 defaults of the
        // deployment and HA resources, as their repository reads them): such a page starts at 0
        // and, without a limit, holds every item, with no links.
        this.offset = Math.max(offset, 0L);
        // Both limit and offset must be non-null, since they are unboxed in these comparisons.
        this.limit = limit > 0 ? limit : count;
        this.count = count;
        this.next = new ArrayList<>();
        // A next link appears only when items remain past this page: count 25, offset 10, limit 10
        // gives 25 > 20, so next points at offset 20; with count 20 there is none.
        if (limit > 0 && count > this.offset + limit)
            this.next.add(this.constructNextUrl(resourceRef, filter, sortCriteria));
        this.prev = new ArrayList<>();
        // A prev link needs a full page before this one: offset 10, limit 10 gives prev at offset
        // 0, but offset 5, limit 10 gives 5 - 10 < 0, so no prev link.
        if (limit > 0 && this.offset - limit >= 0)
            this.prev.add(this.constructPrevUrl(resourceRef, filter, sortCriteria));
    }

    /**
     * Copies count, offset and limit, and shares the next and prev lists with the source rather
     * than copying them.
     */
    public Paging(Paging paging) {
        count = paging.count;
        offset = paging.offset;
        limit = paging.limit;
        next = paging.next;
        prev = paging.prev;
    }

    protected String constructNextUrl(Reference resourceRef,
                                      String filter,
                                      String sortCriteria) {
        // getBaseRef drops the query of the request, so only limit, offset, filter and sort are
        // carried over; filter and sort are appended as given.
        String nextUrl = String.format("%s?limit=%d&offset=%d", resourceRef.getBaseRef(), limit, offset + limit);
        if (filter != null)
            nextUrl = nextUrl + "&filter=" + filter;
        if (sortCriteria != null)
            nextUrl = nextUrl + "&sort=" + sortCriteria;
        return nextUrl;
    }

    protected String constructPrevUrl(Reference resourceRef,
                                      String filter,
                                      String sortCriteria) {
        String prevUrl = String.format("%s?limit=%d&offset=%d", resourceRef.getBaseRef(), limit, offset - limit);
        if (filter != null)
            prevUrl = prevUrl + "&filter=" + filter;
        if (sortCriteria != null)
            prevUrl = prevUrl + "&sort=" + sortCriteria;
        return prevUrl;
    }

    public List<String> getPrev() {
        return prev;
    }

    public void setPrev(List<String> prev) {
        this.prev = prev;
    }

    public List<String> getNext() {
        return next;
    }

    public void setNext(List<String> next) {
        this.next = next;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Long getLimit() {
        return limit;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public Integer getPages() {
        return pages;
    }

    public void setPages(Integer pages) {
        this.pages = pages;
    }
}
