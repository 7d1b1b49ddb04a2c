/*
 * Result holder of a repository read. A list built by from treats its input as the whole result,
 * while other callers set the count and index list separately. The count defaults to zero and both
 * lists start empty.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One page of entities read from a repository, with the count of all entities that match the query
 * and, for ordered entities (rules), the position of each entity of the page.
 */
public class EntityList<T> {

    private List<T> entities = new ArrayList<>();

    /**
     * Boxed but never null here, since every write goes through the long setter; the getter
     * unboxes it.
     */
    private Long count = 0L;

    /**
     * Left empty by from.
     */
    private List<Integer> indexList = new ArrayList<>();

    public static <T> EntityList<T> from(List<T> entities) {
        EntityList<T> entityList = new EntityList<>();
        entityList.setEntities(entities);
        // The count is the list's own size, which is right only when the list holds every match
        // and not one page of more.
        entityList.setCount(entities.size());
        return entityList;
    }

    public List<T> getEntities() {
        return entities;
    }

    /**
     * A list is kept as given; any other collection is copied into a list in its iteration order.
     */
    public void setEntities(Collection<T> entities) {
        // The argument must not be null, since copying a null collection into an ArrayList throws.
        this.entities = entities instanceof List ? (List<T>) entities : new ArrayList<>(entities);
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public List<Integer> getIndexList() {
        return indexList;
    }

    public void setIndexList(List<Integer> indexList) {
        this.indexList = indexList;
    }
}
