package com.cisco.ngfw.onbox.backend.services.diff;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Contract for listing, counting and discarding configuration changes made since the last
 * deployment.
 */
public interface PendingChangesAnalyser {

    /**
     * Default sort parameters <br>
     * If the sort field is prefixed by -, the sort would be in reverse order <br>
     */
    List<String> DEFAULT_SORT = ImmutableList.of("entitytype", "name", "entityid");

    /**
     * A sort field that starts with this prefix is sorted in descending order, for example
     * "-name".
     */
    public String REVERSE_SORT_PREFIX = "-";

    /**
     * NO paging constants
     */
    public Long NO_SKIP = null;
    /**
     * Null here means no limit was requested; implementations cap it at their configured maximum
     * rather than returning every change.
     */
    public Long NO_LIMIT = null;
    /**
     * Null filters mean changes of all entity types are considered.
     */
    public List<FilterCriteria> NO_FILTERS = null;

    /**
     * Analyse the unsaved or unapplied changes in NGFW db since the last deployment.
     *
     * @throws NGFWApplicationException
     */
    public EntityList<BaseEntityDiff> analyzeChangesSinceLastDeployment(final Collection<String> sortBy,
                                                                        final Long skip, final Long limit, final List<FilterCriteria> filterCriteria)
            throws NGFWApplicationException;

    /**
     * Count the number of the unsaved or unapplied changes in NGFW db
     * @throws NGFWApplicationException
     */
    public int countChangesSinceLastDeployment(List<FilterCriteria> filterCriteria) throws NGFWApplicationException;

    /**
     * Discard all the unsaved or unapplied changes from the last deployment , i.e makes your config same as last
     * deployed config
     *
     * @throws NGFWApplicationException
     */
    public void discardPendingChanges(RepositoryParam params) throws NGFWApplicationException;

    /**
     * Discard all the unsaved or unapplied changes from the last deployment , i.e makes your config same as last
     * deployed config
     *
     * @throws NGFWApplicationException
     */
    public void discardPendingChanges(RepositoryParam params, boolean abortIfSyncerFails) throws NGFWApplicationException;


    /** 
     * Discard all the unsaved or unapplied changes from the last deployment , i.e makes your config same as last
     * deployed config
     *
     * @throws NGFWApplicationException
     */
    public void discardPendingChanges(RepositoryParam params, boolean abortIfSyncerFails, Set<Class> explicitClassesForDiscard) throws NGFWApplicationException;
}
