/*
 * Declares hooks that AAASettingServiceDelegate calls before and after AAASetting reads and
 * writes; each hook defaults to an empty body.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Collection;

/**
 * Listener Interface invoked by {@link AAASettingServiceDelegate} whenever it processes methods of {@link EntityService}.
 */
public interface AAASettingEventListener {
    /**
     * Implementations override only the hooks they need; on delete the delegate passes the entity
     * it loaded before the deletion ran.
     */
    default void onPreWrite(AAASetting aaaSetting, ActionType action, RepositoryParam param) {

    }

    default void onPostWrite(AAASetting aaaSetting, ActionType action, RepositoryParam param) {

    }

    default void onPreRead(RepositoryParam param) {

    }

    default void onPostRead(Collection<AAASetting> aaaSetting, RepositoryParam param) {

    }
}
