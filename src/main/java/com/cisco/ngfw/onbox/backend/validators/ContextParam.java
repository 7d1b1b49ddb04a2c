/*
 * Extends the repository parameter with two validation flags and three values kept in its
 * custom-param map under fixed keys: traversal depth, related entity and relationship name. When a
 * value is absent, the getters return 0, an empty Optional and an empty string.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Context param used for passing additional information to validation
 */
public class ContextParam extends RepositoryParam<ContextParam> {

    /**
     * False unless set through the fluent setter, which returns this for chaining.
     */
    private boolean includeCurrent = false;

    private boolean ignoreDelete = true;

    public ContextParam includeCurrent(boolean includeCurrent) {
        this.includeCurrent = includeCurrent;
        return this;
    }

    public boolean getIncludeCurrent() {
        return this.includeCurrent;
    }

    public boolean ignoreDelete() { return this.ignoreDelete; }

    public void setIgnoreDelete(boolean ignoreDelete) { this.ignoreDelete = ignoreDelete; }

    public void setTraversalDepth(int depth) {
        this.putCustomParam("validation.traversalDepth", depth);
    }

    /**
     * Goes through toString and NumberUtils.toInt, so a missing or unparsable value gives 0.
     */
    public int getTraversalDepth() {
        return Optional.ofNullable(this.getCustomParam("validation.traversalDepth"))
                .map(Object::toString).map(NumberUtils::toInt).orElse(0);
    }

    public void setRelatedEntity(ConfigEntity relatedEntity) {
        this.putCustomParam("validation.relatedEntity", relatedEntity);
    }

    /**
     * The isInstance filter turns a value of another type into an empty Optional rather than a
     * ClassCastException.
     */
    public Optional<ConfigEntity> getRelatedEntity() {
        return Optional.ofNullable(this.getCustomParam("validation.relatedEntity"))
                .filter(ConfigEntity.class::isInstance).map(ConfigEntity.class::cast);
    }

    public void setRelatedEntityRelationshipName(String name) {
        this.putCustomParam("validation.relateEntity.relationshipName", name);
    }

    public String getRelatedEntityRelationshipName() {
        return Optional.ofNullable(this.getCustomParam("validation.relateEntity.relationshipName"))
                .map(Object::toString).orElse("");
    }
}
