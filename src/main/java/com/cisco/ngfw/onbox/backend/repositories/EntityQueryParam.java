/*
 * Holds the settings for an entity query: the query text, sort keys, paging bounds, a distinct
 * flag, a full-text-search flag and an optional entity class. Each constructor builds the return
 * clause up front by appending a populator call to a plain or DISTINCT return. Only the
 * constructor without an entity class prepends the search call when full-text search is requested.
 * All fields except the FTS flag are final after construction.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import java.util.Collection;

public class EntityQueryParam {
    private final  String query;
    private final String returnClause;
    private final Collection<String> sortBy;
    private final Long skip;
    private final Long limit;
    private final boolean isDistinct;
    private final Class<?> entityClass;
    private final static String populatorCall = " CALL cisco.entity.populate(n, {depth}) YIELD nodes, rels ";
    private final static String searchCall =
            " CALL cisco.fts.search(x, {entityClassName}) YIELD nodes AS indexHits UNWIND(indexHits) as n";
    private final static String nonDistinctReturnClause = " RETURN n, nodes, rels";
    private final static String distinctReturnClause = " RETURN DISTINCT n, nodes, rels";
    private boolean isFTS = false;


    /**
     * In this constructor the return clause depends only on isDistinct; isFTS is stored but adds
     * no search call.
     */
    public EntityQueryParam(Class<?> entityClass, String query, boolean isDistinct, Collection<String> sortBy,
                            Long skip, Long limit, boolean isFTS) {
        this.query = query;
        if (isDistinct) {
            this.returnClause = populatorCall + distinctReturnClause;
        } else {
            this.returnClause = populatorCall + nonDistinctReturnClause;
        }
        this.isDistinct = isDistinct;
        this.sortBy = sortBy;
        this.skip = skip;
        this.limit = limit;
        this.isFTS = isFTS;
        this.entityClass = entityClass;
    }

    public EntityQueryParam(String query, boolean isDistinct, Collection<String> sortBy,
                            Long skip, Long limit, boolean isFTS) {
        this.query = query;
        // Full-text search takes precedence over isDistinct. The clause then always ends in a
        // DISTINCT return, while the isDistinct field keeps the caller's value.
        if (isFTS) {
            this.returnClause = searchCall + populatorCall + distinctReturnClause;
            this.isFTS = true;
        }
        else if (isDistinct) {
            this.returnClause = populatorCall + distinctReturnClause;
        }
        else {
            this.returnClause = populatorCall + nonDistinctReturnClause;
        }
        this.isDistinct = isDistinct;
        this.sortBy = sortBy;
        this.skip = skip;
        this.limit = limit;
        // Without a class argument the entity class is null. isFTS is still false here unless the
        // search branch above set it.
        this.entityClass = null;
    }

    public String getSearchCall() {
        return searchCall;
    }

    public String getQuery() {
        return query;
    }

    public Collection<String> getSortBy() {
        return sortBy;
    }

    public Long getSkip() {
        return skip;
    }

    public Long getLimit() {
        return limit;
    }

    public String getReturnClause() {
        return returnClause;
    }

    public boolean isDistinct() {
        return isDistinct;
    }

    public boolean isFTS() {
        return isFTS;
    }

    /**
     * Changing the flag later does not rebuild the return clause fixed in the constructor.
     */
    public void setFTS(boolean FTS) {
        isFTS = FTS;
    }

    public Class<?> getEntityClass() { return entityClass; }

}
