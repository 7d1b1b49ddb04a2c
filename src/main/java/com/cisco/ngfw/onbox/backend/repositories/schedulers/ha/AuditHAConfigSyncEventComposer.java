/*
 * Builds audit events that record the outcome of an HA configuration sync deployment. The two
 * flags choose the process status and the import type, and the job execution supplies the source
 * address, user and job name. The entity changes come from the shared
 * AuditEntityChangeHAImportCache for a delta import, or are an empty list for a full import.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.ha;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.audit.AuditHAConfigSyncEvent;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditHAConfigSyncData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditHAImportType;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditProcessStatus;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditHAConfigSyncEventComposer {

    private static final Logger logger = LoggerFactory.getLogger(AuditHAConfigSyncEventComposer.class);

    /**
     * jobExecution must not be null here, because its user and job name are read directly, even
     * though getIpAddress accepts null.
     */
    public AuditHAConfigSyncEvent composeDeploymentEvent(String deploymentScheduleUuid, boolean successful,
                                                         JobExecution jobExecution, boolean isDelta) {

        AuditProcessStatus auditProcessStatus = successful ? AuditProcessStatus.COMPLETED : AuditProcessStatus.FAILED;
        AuditHAImportType importType = isDelta ? AuditHAImportType.DELTA : AuditHAImportType.FULL;

        AuditHAConfigSyncData data = new AuditHAConfigSyncData(auditProcessStatus, importType);
        AuditHAConfigSyncEvent haConfigSyncEvent = new AuditHAConfigSyncEvent(
                getIpAddress(jobExecution),
                jobExecution.getUser(),
                toJsonTypeString(AuditHAConfigSyncEvent.class),
                deploymentScheduleUuid,
                jobExecution.getJobName(),
                data);
        // A delta event reports whatever list the cache last held, so the cache has to be filled
        // before this call. A full import records no per-entity changes.
        if (isDelta) {
            final AuditEntityChangeHAImportCache importCache = AuditEntityChangeHAImportCache.getInstance();
            haConfigSyncEvent.setEntityChanges(importCache.getEntityChanges());
        } else {
            haConfigSyncEvent.setEntityChanges(Collections.emptyList());
        }
        return haConfigSyncEvent;
    }

    private static String getIpAddress(JobExecution jobExecution) {
        // Only immediate executions carry a client address. Scheduled executions, or a null
        // execution, are reported with the source SYSTEM.
        if (null != jobExecution && jobExecution.getScheduleType() == JobExecutionType.IMMEDIATE) {
            return ((JobExecutionImmediate) (Object) jobExecution).getIpAddress();
        } else {
            return "SYSTEM";
        }
    }

    /**
     * Gives the lower-cased simple class name. For example, AuditHAConfigSyncEvent.class gives
     * audithaconfigsyncevent, which is used as the event type string.
     */
    public static String toJsonTypeString(Class<? extends Entity> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

}
