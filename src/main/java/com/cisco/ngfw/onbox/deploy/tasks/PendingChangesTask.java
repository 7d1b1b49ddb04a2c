/*
 * Computes the entity changes made since the last deployment and stores them in the shared
 * AuditEntityChangeDeploymentCache singleton. For an HA break deployment no diff is run and an
 * empty list is stored; otherwise each diff from the analyser is wrapped in an AuditEntityChange.
 * The cache is written only after the list is complete, so a failed diff leaves it untouched.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.deployment.AuditEntityChangeDeploymentCache;
import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PendingChangesTask extends FTDDeploymentTask
{
    @Autowired
    private PendingChangesAnalyser pendingChangesAnalyser;

    @Override
    public void execute() throws DeploymentException
    {
        logger.info("generating diffs for pending changes");
        List<AuditEntityChange> entityChanges = null;

        AuditEntityChangeDeploymentCache deploymentCache = AuditEntityChangeDeploymentCache.getInstance();

        if (DeploymentType.HA_BREAK_DEPLOYMENT.equals(context.getDeploymentStatus().getDeploymentType())) {
            entityChanges = Collections.emptyList();
        } else {
            Collection<BaseEntityDiff> entityDiffs;
            try {
                EntityList<BaseEntityDiff> diffList = generateDiffList();
                entityDiffs = diffList.getEntities();
                logger.info("entity diff size: " + entityDiffs.size());
            } catch (NGFWApplicationException e) {
                logger.error("Failed to generate pending changes diff list: " + e.getMessage());
                // The checked NGFWApplicationException is logged, then its application exception
                // is thrown in its place.
                throw e.getApplicationException();
            }
            entityChanges = entityDiffs.stream().map(x-> new AuditEntityChange(x)).collect(Collectors.toList());
        }
        deploymentCache.setEntityChanges(entityChanges);
    }

    /**
     * Requests every change since the last deployment with default sort, no skip, no limit and no
     * filters, so the result is not paged. Being protected, it can be overridden to supply a
     * different diff list.
     */
    protected EntityList<BaseEntityDiff> generateDiffList() throws NGFWApplicationException
    {
        EntityList<BaseEntityDiff> diffList =
            pendingChangesAnalyser.analyzeChangesSinceLastDeployment(PendingChangesAnalyser.DEFAULT_SORT,  PendingChangesAnalyser.NO_SKIP, PendingChangesAnalyser.NO_LIMIT, PendingChangesAnalyser.NO_FILTERS);
        return diffList;
    }


}
