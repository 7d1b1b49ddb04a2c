/*
 * Writes every key/value pair of the context's deployment metadata into the deployment_metadata
 * table of the deploy db. Before the writes, it makes sure the SNORT_HA_CONFIG_REQUIRED key is
 * present, deriving it from the device's HA status when the context did not already supply it. A
 * metadata map that is null is treated as empty, so at least the HA entry is always written.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.deploy.DeploymentMetadataTableExporter;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This task exports the deployment metadata of the current deployment
 * context into the deployment_metadata table of the sqlite deployment
 * database.
 */
@Component
public class ExportDeploymentMetadataDeployTask extends FTDDeploymentTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportDeploymentMetadataDeployTask.class);
    private static final String SNORT_HA_CONFIG_REQUIRED = "SNORT_HA_CONFIG_REQUIRED";

    private final DeploymentMetadataTableExporter deploymentMetadataTableExporter;
    private final HAStatusRepository haStatusRepository;

    @Autowired
    public ExportDeploymentMetadataDeployTask(final DeploymentMetadataTableExporter deploymentMetadataTableExporter,
                                              final HAStatusRepository haStatusRepository) {
        this.deploymentMetadataTableExporter = deploymentMetadataTableExporter;
        this.haStatusRepository = haStatusRepository;
    }

    @Override
    protected void execute() {
        Map<String, String> deploymentMetadata = context.getDeploymentMetadata();

        // The new map lives only in this method. When the context map is non-null, however, the HA
        // entry below is put into the context's own map.
        if(deploymentMetadata == null) {
            deploymentMetadata = new HashMap<>();
        }

        //populate the metadata with ha config if not present in the deploy context
        if (!deploymentMetadata.containsKey(SNORT_HA_CONFIG_REQUIRED)) {
            final HAStatus haStatus = haStatusRepository.getEntity("", context.getParam());
            // Any node state other than SINGLE_NODE counts as being in HA. For example, an active
            // HA node gives the stored string "true", and a standalone node gives "false".
            final boolean isNodeInHA = haStatus.getNodeState() != HANodeState.SINGLE_NODE;
            deploymentMetadata.put(SNORT_HA_CONFIG_REQUIRED, String.valueOf(isNodeInHA));
        }

        try {
            // Each entry is written with its own exporter call. The first SQLException stops the
            // loop, so entries after it are not written.
            for (Map.Entry<String, String> entry: deploymentMetadata.entrySet()) {
                deploymentMetadataTableExporter.exportDeploymentMetadataToSqliteFile(
                    deployDBLocation, entry.getKey(), entry.getValue());
            }
        } catch (SQLException e) {
            throw new DeploymentException("SQL exception when setting deployment_metadata table entries", e);
        }

        LOGGER.info("Exported DEPLOYMENT_METADATA table entries to SqliteFile : {}", getDeployDBLocation());
    }

}
