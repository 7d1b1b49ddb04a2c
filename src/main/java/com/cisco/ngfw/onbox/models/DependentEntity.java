/*
 * A plain pair of the referring entity and its path string, with getters and setters only.
 */
package com.cisco.ngfw.onbox.models;

/**
 * One entity that refers to a target entity, with the path of relations it refers through (for
 * example "/accessRules").
 */
public class DependentEntity {

    private IdEntity entity;

    /**
     * The path is kept as given, with no check.
     */
    private String path;

    public IdEntity getEntity() {
        return entity;
    }

    public void setEntity(IdEntity entity) {
        this.entity = entity;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
