package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;

/**
 * A generic {@code EntityRepository} action listener.  Listens to various
 * entity actions on a repository and allows register a callback action.
 *
 */
public interface NgfwEntityDbActionListener {

    /**
     * Called on creation of an IdEntity just before persisting it.
     * @param entity The entity being operated on by the listener.
     */
    default void onPreCreate(IdEntity entity) { }

    /**
     * Called on creation of an IdEntity just after persisting it.
     * @param entity The entity that was operated on by the listener.
     */
    default void onPostCreate(IdEntity entity) { }

    /** Called before an entity is updated.
     * @param entity The entity being updated.
     */
    default void onPreUpdate(IdEntity entity) { }

    /** Called after an entity is updated.
     * @param entity The entity being updated.
     */
    default void onPostUpdate(IdEntity entity) { }

    /** Called before an entity is saved.
     * @param entity The entity being saved.
     */
    default void onPreSave(NestedEntity entity) { }

    /** Called after an entity is saved.
     * @param entity The entity being saved.
     */
    default void onPostSave(NestedEntity entity) { }

    /** Called before the target entity is deleted.
     * @param entity The entity that is going to be deleted.
     */
    default void onPreDelete(IdEntity entity) { }

    /** Called after the target entity is deleted.
     * @param entity The entity that was deleted.
     */
    default void onPostDelete(IdEntity entity) { }
}
