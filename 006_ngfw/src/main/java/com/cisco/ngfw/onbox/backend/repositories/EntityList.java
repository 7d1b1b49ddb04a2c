package com.cisco.ngfw.onbox.backend.repositories;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * One page of entities read from a repository, with the total count of matching entities (which
 * may exceed the page's size) and, for filtered contained entities, each entity's position in its
 * container.
 *
 * @param <T> entity type
 */
public class EntityList<T> implements Iterable<T> {

    private List<T> entities = new ArrayList<>();
    private long count;
    private List<Integer> indexList;

    public static <T> EntityList<T> from(Collection<? extends T> entities) {
        EntityList<T> entityList = new EntityList<>();
        entityList.setEntities(entities);
        entityList.setCount(entityList.entities.size());
        return entityList;
    }

    public List<T> getEntities() {
        return entities;
    }

    public void setEntities(Collection<? extends T> entities) {
        this.entities = entities == null ? new ArrayList<>() : new ArrayList<>(entities);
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

    public void add(T entity) {
        entities.add(entity);
    }

    public int size() {
        return entities.size();
    }

    @Override
    public Iterator<T> iterator() {
        return entities.iterator();
    }
}
