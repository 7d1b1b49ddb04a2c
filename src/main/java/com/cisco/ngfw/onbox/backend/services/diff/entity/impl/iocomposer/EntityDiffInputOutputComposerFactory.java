/*
 * Maps a difference type to the composer for it, choosing among three Spring-injected composer
 * beans.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.iocomposer;

import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffInput;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gives the composer of a kind of difference.
 */
@Component
public class EntityDiffInputOutputComposerFactory {

    @Autowired
    private EntityCreateInputOutputComposer entityCreateInputOutputComposer;

    @Autowired
    private EntityUpdateInputOutputComposer entityUpdateInputOutputComposer;

    @Autowired
    private EntityDeleteInputOutputComposer entityDeleteInputOutputComposer;

    /**
     * Any type other than CREATE or DELETE gets the update composer; a null type makes the switch
     * throw NullPointerException.
     */
    public EntityDiffInputOutputComposer getInstance(EntityDiffInput.EntityDiffType type) {
        switch (type) {
            case CREATE:
                return entityCreateInputOutputComposer;
            case DELETE:
                return entityDeleteInputOutputComposer;
            default:
                return entityUpdateInputOutputComposer;
        }
    }
}
