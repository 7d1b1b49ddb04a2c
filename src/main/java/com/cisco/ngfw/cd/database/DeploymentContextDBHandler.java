/*
 * Provides one shared entry point for saving and reading deployment contexts, converting between
 * the in-memory DeploymentContext and the stored DeploymentContextRecord. Saving builds a record
 * from the context and lets the record write itself. The keyed read copies the record's columns
 * back into a fresh context and parses its stored JSON map. The other lookups pass straight
 * through to the record's static queries and return the record itself, or null when nothing
 * matches.
 */
package com.cisco.ngfw.cd.database;

import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.apache.log4j.Logger;

public class DeploymentContextDBHandler {

    private static Logger logger = Logger.getLogger(DeploymentContextDBHandler.class);
    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares this one mapper.
     */
    private static DeploymentContextDBHandler instance = new DeploymentContextDBHandler();
    ObjectMapper mapper = new ObjectMapper();

    public static DeploymentContextDBHandler getInstance() {
        return instance;
    }

    /**
     * Any failure, database errors included, is logged and swallowed, so the caller cannot tell
     * whether the save happened.
     */
    public void saveDeploymentContext(DeploymentContext deploymentContext) {
        try {
            DeploymentContextRecord record = new DeploymentContextRecord(deploymentContext);
            record.save();
        } catch (Exception ex) {
            logger.error("Error while persisting Deployment context object", ex);
        }
    }

    /**
     * Always returns a non-null context. It is empty when no record matches, and partly filled if
     * a step fails midway, since the catch only logs. The stored type and mode strings must match
     * enum constant names exactly, or valueOf throws.
     */
    public DeploymentContext fetchDeploymentContextFromRecord(long transactionId, int seqId, EnumeratedDeploymentTypes dType) {
        DeploymentContext context = new DeploymentContext();

        try {
            DeploymentContextRecord record = DeploymentContextRecord.getRecordByKey(transactionId, seqId, dType);
            if (null != record) {
                context.setDeploymentStatus(record.getDeploymentStatus().toString());
                context.setDeploymentType(EnumeratedDeploymentTypes.valueOf(record.getDeploymentType()));
                context.setLinaConfigStatus(record.getLinaConfigStatus());
                context.setRemoteAppConfigStatus(record.getRemoteAppConfigStatus());
                context.setDeploymentMode(EnumeratedDeploymentModes.valueOf(record.getDeploymentMode()));
                context.setDbFilePathName(record.getDbFilePathName());
                context.setLinaCurrentIndex(record.getLinaCurrentIndex());
                context.setLinaErrorIndex(record.getLinaErrorIndex());
                context.setPolicyDbPath(record.getPolicyDbPath());
                context.setTransactionId(record.getTransactionId());
                context.setSequenceId(record.getSequenceId());
                // The map stays unset when no JSON was stored; otherwise it is parsed back into
                // string keys with generic values.
                if (record.getContextMapData() != null) {
                    Map<String, Object> contextMap = mapper.readValue(record.getContextMapData(), new TypeReference<Map<String, Object>>() {
                    });
                    context.setContextMap(contextMap);
                }
            }
        } catch (Exception ex) {
            logger.error("Error while reading Deployment Context", ex);
        }
        return context;
    }

    /**
     * These lookups return the entity directly and may return null; unlike the keyed read, their
     * exceptions reach the caller.
     */
    public DeploymentContextRecord fetchLatestDeploymentContext() {
        return DeploymentContextRecord.getLatestDeployment();
    }

    public DeploymentContextRecord fetchLatestAppConfApplySuccessfulDeployment() {
        return DeploymentContextRecord.getLatestAppConfApplySuccessfulDeployment();
    }

    public DeploymentContextRecord fetchLatestSuccessfulDeploymentContext() {
        return DeploymentContextRecord.getLatestSuccessfulDeployment();
    }

    public DeploymentContextRecord fetchLatestNonPolicyRollbackDeploymentContext() {
        return DeploymentContextRecord.getLatestNonPolicyRollbackDeployment();
    }
    
    public DeploymentContextRecord fetchDeploymentContextRecordByTrIdAndDtype(long transactionId, String deploymentType) {
        return DeploymentContextRecord.getRecordByTrIdDtype(transactionId, deploymentType);
    }
   
}
