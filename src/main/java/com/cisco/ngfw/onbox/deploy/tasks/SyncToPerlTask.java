/*
 * Pushes each deploying entity to the Perl side by calling create, update or delete on PerlSyncer
 * according to its action type. The entity list and action types come from a SyncToPerlUtils built
 * per run from the repositories and the current context. The task does nothing when the context is
 * a lina-only deployment without snort objects.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.pjb.PerlSyncer;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.deploy.utils.SyncToPerlUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
Syncs the deploying entities to perl.
 */
@Component
public class SyncToPerlTask extends FTDDeploymentTask {
    /**
     * Set by constructor injection and replaceable through setPerlSyncer. Both execute and
     * SyncToPerlUtils use the value held at the time execute runs.
     */
    private PerlSyncer perlSyncer;

    @Autowired
    public SyncToPerlTask(PerlSyncer perlSyncer) {
        this.perlSyncer = perlSyncer;
    }

    @Override
    public void execute() throws DeploymentException {
        if (DeploymentUtils.linaOnlyWithoutSnortObjects(context)) {
            logger.info("Skipping execution as isLinaOnlyDeployment is true and there is no snort objects.");
            return;
        }
        syncToPerlDeployingEntitiesNoInspect();
    }

    /**
     * Package-private, so only same-package code can swap the syncer used by later runs.
     */
    void setPerlSyncer(PerlSyncer perlSyncer) {
        this.perlSyncer = perlSyncer;
    }

    /**
     * sync to perl all deploying entities
     */
    private void syncToPerlDeployingEntitiesNoInspect() {
        // A new helper is built on each run, so it sees the current context rather than state from
        // an earlier deployment.
        SyncToPerlUtils syncToPerlUtils = new SyncToPerlUtils(perlSyncer, configurationEntityRepository, deploymentRepository, context);
        syncToPerlUtils.getEntitiesToSyncToPerl().forEach(entity ->
                                syncToPerlAffectedEntity(syncToPerlUtils.getActionType(entity), entity.getClass(), entity)
        );
    }

    /**
     * Each create, edit or delete action and its _CONTAINED variant go to the same syncer call.
     * Any other action type is ignored. An ApplicationException is logged and swallowed, so one
     * failed entity does not stop the remaining entities in the forEach.
     */
    private void syncToPerlAffectedEntity(ActionType crudAction, Class entityClass, ConfigEntity entityToSync) {
        try {
            switch (crudAction) {
                case CREATE:
                case CREATE_CONTAINED:
                    perlSyncer.create(entityClass, entityToSync);
                    break;
                case EDIT:
                case EDIT_CONTAINED:
                    perlSyncer.update(entityClass, entityToSync);
                    break;
                case DEL:
                case DEL_CONTAINED:
                    perlSyncer.delete(entityClass, entityToSync);
                    break;
                default:
                    break;
            }
        } catch (ApplicationException e) {
            logger.error("Sync to perl failed: {}", e.getMessage());
        }
    }
}
