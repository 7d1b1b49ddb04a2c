package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.models.Entity;

import java.util.Set;

import javax.validation.constraints.NotNull;

/**
 * Labels are the simple names of the entity class and its node-entity supertypes that declare an
 * indexed field.
 */
public interface Neo4jLabelsProvider {

    /**
     * Given a model class, returns the set of labels relevant to it.
     */
    Set<String> getRelevantLabelsForClass(@NotNull Class<? extends Entity> modelClass);

    /**
     * Given a model class, returns the labels relevant to it, in a string format separated by {@code :} char.
     */
    String getRelevantLabelsAsString(@NotNull Class<? extends Entity> modelClass);

}
