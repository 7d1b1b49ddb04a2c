package com.cisco.ngfw.onbox.backend.services.cloud;

import org.springframework.stereotype.Component;

@Component
public class CloudDeviceAgentImportService extends CloudImportService {
    /**
     * Only differences from parent class is deleting all objects but ones related to deployment
     * info and states.
     */
    private static final String deleteAllButDeployInfoStatusQuery = "MATCH (n) WHERE " +
            "(NOT (\"DeploymentInfo\" IN labels(n) OR " +
                  "\"DeploymentStatus\" IN labels(n))) OPTIONAL MATCH (n)-[r]-() DELETE r,n;";

    @Override
    protected void deleteModelGraph() {
        // The Cypher query keeps every node labelled DeploymentInfo or DeploymentStatus and
        // removes all other nodes together with their relationships, so deployment history
        // survives a device-agent import.
        neo4jTemplate.query(deleteAllButDeployInfoStatusQuery, null);
    }
}
