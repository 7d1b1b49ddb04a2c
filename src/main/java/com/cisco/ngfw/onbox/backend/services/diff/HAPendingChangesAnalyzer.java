/*
 * Serves the pending-changes listing for HA config sync. analyzeChangesSinceLastDeployment runs
 * the shared PendingChangesAnalyzerUtils pipeline and the total count through the fetcher
 * qualified as haConfigSyncPendingChangesFetcher. Counting and all three discard overloads go
 * unchanged to the injected PendingChangesAnalyser, which Spring resolves to
 * PendingChangesAnalyserImpl because that class is marked primary. The result is that only the
 * listing path reads through the HA fetcher.
 */
package com.cisco.ngfw.onbox.backend.services.diff;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.PendingChangesFetcher;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.diff.entity.EntityDifferenceAnalyser;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HAPendingChangesAnalyzer implements PendingChangesAnalyser {

    /**
     * Receives counting and discarding; it reads through its own default fetcher, not
     * haPendingChangesFetcher.
     */
    private PendingChangesAnalyser pendingChangesAnalyser;

    private DeploymentRepository deploymentRepository;

    /**
     * The one collaborator that sets this class apart: both the page of diffs and its total count
     * are read through it.
     */
    private PendingChangesFetcher haPendingChangesFetcher;

    private NgfwTemplate template;

    private EntityDifferenceAnalyser entityDifferenceAnalyser;

    private ReferencePruner referencePruner;

    private static final Logger LOGGER = LoggerFactory.getLogger(HAPendingChangesAnalyzer.class);

    /**
     * Upper bound on the page size; it also replaces a missing limit, so a listing is never
     * unbounded.
     */
    @Value("${pendingChanges.max.size}")
    private long maxNumberOfItems;
    
    @Autowired
    public HAPendingChangesAnalyzer(PendingChangesAnalyser pendingChangesAnalyser,
                                    DeploymentRepository deploymentRepository,
                                    @Qualifier("haConfigSyncPendingChangesFetcher") PendingChangesFetcher haPendingChangesFetcher,
                                    @Qualifier("pendingChangesEntityDifferenceAnalyser") EntityDifferenceAnalyser entityDifferenceAnalyser,
                                    ReferencePruner referencePruner,
                                    NgfwTemplate template) {
        this.pendingChangesAnalyser = pendingChangesAnalyser;
        this.deploymentRepository = deploymentRepository;
        this.template = template;
        this.entityDifferenceAnalyser = entityDifferenceAnalyser;
        this.referencePruner = referencePruner;
        this.haPendingChangesFetcher = haPendingChangesFetcher;
    }

    /**
     * Analyses the changes since the last deployment using the HA config sync pending changes fetcher.
     * The limit is capped at the configured maximum number of items.
     */
    @Override
    @Transactional
    @ReadLock(timeout = 21000L)
    public EntityList<BaseEntityDiff> analyzeChangesSinceLastDeployment(Collection<String> sortBy, Long skip, Long limit, List<FilterCriteria> filterCriteria) {
        // The entity types are extracted once and reused by the page query and the count, so the
        // count matches the same filter.
        ImmutableList<List<String>> entityTypes = PendingChangesAnalyzerUtils.extractEntityTypesFromFilterCriteria(filterCriteria);

        // A null limit counts as "too large". For example, with a maximum of 500, a limit of 1000
        // or null becomes 500, while a limit of 20 stays 20. Skip is passed through unchanged.
        if (limit == null || limit > maxNumberOfItems) {
            LOGGER.info("limit exceeds max value, setting to {}", maxNumberOfItems);
            limit = maxNumberOfItems;
        }

        EntityList<BaseEntityDiff> entityList = new EntityList<>();

        List<BaseEntityDiff> changes = PendingChangesAnalyzerUtils.analyzeChangesSinceLastDeployment(entityTypes, skip, limit, deploymentRepository, haPendingChangesFetcher, template, entityDifferenceAnalyser, referencePruner);

        // The count ignores skip and limit, so it is the total number of matching changes, while
        // the entities hold at most one page. It excludes the same IGNORED_CLASSES as the default
        // analyser.
        int count = haPendingChangesFetcher.countAllObjectsModifiedSinceLastDeployment(entityTypes, PendingChangesAnalyzerUtils.getConfigEntitiesToBeIgnored(PendingChangesAnalyserImpl.IGNORED_CLASSES));

        entityList.setEntities(changes);
        entityList.setCount(count);

        return entityList;
    }

    /**
     * Delegates to the default pending changes analyser.
     */
    @Override
    public int countChangesSinceLastDeployment(List<FilterCriteria> filterCriteria) throws NGFWApplicationException {
        // The count from here can differ from the one returned by the listing, because it comes
        // from the delegate's default fetcher.
        return pendingChangesAnalyser.countChangesSinceLastDeployment(filterCriteria);
    }

    /**
     * Delegates to the default pending changes analyser.
     */
    @Override
    public void discardPendingChanges(RepositoryParam params) throws NGFWApplicationException {
        pendingChangesAnalyser.discardPendingChanges(params);
    }

    /**
     * Delegates to the default pending changes analyser.
     */
    @Override
    public void discardPendingChanges(RepositoryParam params, boolean abortIfSyncerFails) throws NGFWApplicationException {
        pendingChangesAnalyser.discardPendingChanges(params, abortIfSyncerFails);
    }

    /**
     * Delegates to the default pending changes analyser.
     */
    @Override
    public void discardPendingChanges(RepositoryParam params, boolean abortIfSyncerFails, Set<Class> explicitClassesForDiscard) throws NGFWApplicationException {
        pendingChangesAnalyser.discardPendingChanges(params, abortIfSyncerFails, explicitClassesForDiscard);
    }
}
