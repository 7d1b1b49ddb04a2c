/*
 * Runs the Snort-side sensor configuration export step of a deployment. execute reads the export
 * database path from the shared deployment context, passes it to triggerUserRequest, and stores
 * the returned SQLite location back into the context for later tasks. triggerUserRequest builds a
 * JSON request from the flags computed by getUpdatePolicyStatus, posts it through the PJB
 * communicator, and then moves the directory holding the returned database under the deploy
 * directory. getUpdatePolicyStatus derives its flags from a backup-restore check, repository
 * counts of entities in DEPLOYING state, and a cached status from the next-deployment
 * configurator.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.deploy.utils.UpdatePolicyStatus;
import com.cisco.ngfw.onbox.deployment.sqlite.exporters.BaseSnortExporter;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserRequestTask extends FTDDeploymentTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserRequestTask.class);
    /**
     * The key is looked up with findValue, so it may sit at any depth of the JSON response.
     */
    private final static String DB_LOCATION = "dbLocation";
    private final static String SENSOR_EXPORT_API = "SF::UMPD::Transaction::userRequest";

    private final PJBCommunicator pjbCommunicator;
    private final NextDeploymentConfigurator deploymentConfigurator;

    @Autowired
    public UserRequestTask(
        final PJBCommunicator pjbCommunicator,
        final NextDeploymentConfigurator deploymentConfigurator) {

        this.pjbCommunicator = pjbCommunicator;
        this.deploymentConfigurator = deploymentConfigurator;
    }

    @Override
    protected void execute() {

        // Returning here leaves the context's deploy DB location unchanged.
        if (DeploymentUtils.linaOnlyWithoutSnortObjects(context)) {
            logger.info("Skipping execution as isLinaOnlyDeployment is true and there are no snort objects.");
            return;
        }

        // The field is overwritten with the result, which is an empty string when no Snort-side
        // deployment runs.
        deployDBLocation = this.context.getDeployDbLocation();
        deployDBLocation = triggerUserRequest(deployDBLocation);
        this.context.setDeployDbLocation(deployDBLocation);
    }

    public String triggerUserRequest(String ngfwOnBoxExportDb) {
        String sqliteDBLocation = "";
        boolean isDeployToSnort = context.isDeployToSnort();

        // An empty string is returned without calling PJB or computing policy status when neither
        // Snort deployment nor a lina-only deployment is requested.
        if (!isDeployToSnort && !context.isLinaOnlyDeployment()) {
            logger.info("No deployment will be triggered on Snort side");
            return sqliteDBLocation;
        }

        UpdatePolicyStatus policyStatus = getUpdatePolicyStatus();
        boolean fwPolicyStatus = policyStatus.isUpdateFirewallPolicyStatus();
        boolean updatePolicyReferences = policyStatus.isUpdatePolicyReferences();


        ObjectMapper mapper = new ObjectMapper();
        JsonNode node;
        String requestData;
        boolean isSensorExportSuccessful = false;
        try {
            logger.info("sensor config export - start");

            // Booleans are sent as 1 or 0, and isForceDeploy is 1 for a full deployment and 0 for
            // a delta one. For example, a delta run that changes the firewall policy but not the
            // references sends updateFWStatus 1, updatePolicyReferences 0, isForceDeploy 0. A null
            // path drops the ngfwOnBoxExportDb key entirely.
            if (ngfwOnBoxExportDb != null) {
                requestData = String.format(
                        "[{\"updateFWStatus\":%s, \"updatePolicyReferences\":%s, \"policyUuid\":\"%s\", " +
                                "\"ngfwOnBoxExportDb\":\"%s\", \"deployFrameworkVersion\":\"%s\"," +
                                "\"isForceDeploy\":%d}]",
                        fwPolicyStatus ? 1 : 0, updatePolicyReferences ? 1 : 0, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", ngfwOnBoxExportDb,
                        this.context.getDeployFrameworkVersion(),
                        this.context.isDeltaDeployment() ? 0 : 1
                        );
            }
            else {
                requestData = String.format("[{\"updateFWStatus\":%s, \"updatePolicyReferences\":%s, \"policyUuid\":\"%s\", "
                    + "\"deployFrameworkVersion\":\"%s\","
                    + "\"isForceDeploy\":%d}]",
                    fwPolicyStatus ? 1 : 0, updatePolicyReferences ? 1 : 0, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3",
                    this.context.getDeployFrameworkVersion(),
                    this.context.isDeltaDeployment() ? 0 : 1
                    );
            }
            logger.info("requestData: "+requestData);
            // readTree throws IOException on a non-JSON response, which the catch below turns into
            // a logged failure.
            String response = pjbCommunicator.post(SENSOR_EXPORT_API, requestData);
            node = mapper.readTree(response);
            logger.info("received response from PJB for sensor export");
            // If dbLocation is missing, the success flag stays false and the deploy is aborted
            // below.
            if (node != null && node.findValue(DB_LOCATION) != null) {

                sqliteDBLocation = Utils.relocateFile(node.findValue(DB_LOCATION).asText());
                // A failure while moving the directory raises IOException and lands in the same
                // catch.
                sqliteDBLocation = moveDeploymentDbFile(sqliteDBLocation);
                logger.info("Location of SQLite file is: {}", sqliteDBLocation);
                // Success requires the file to exist at the moved location and not be a directory.
                if (sqliteDBLocation.length() > 0) {
                    File file = new File(sqliteDBLocation);
                    if (file.exists() && !file.isDirectory()) {
                        isSensorExportSuccessful = true;
                    } else {
                        logger.error("SQLite file doesn't exist");
                    }
                }
            }
        } catch (ApplicationException | IOException ae) {
            logger.error("Sensor export failed: {}", ae.getMessage());
        }

        // Caught exceptions, a missing dbLocation and a missing file all end in this one
        // DeploymentException. Other runtime exceptions are not caught above and propagate as they
        // are.
        if (!isSensorExportSuccessful) {
            logger.error("Sensor export failed, aborting deploy job");
            throw new DeploymentException("DEPLOY.sensorExportFailedMessage");
        }

        logger.info("sensor config export - end");
        return sqliteDBLocation;
    }

    @VisibleForTesting
    UpdatePolicyStatus getUpdatePolicyStatus() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        UpdatePolicyStatus updatePolicyStatus;

        // After a restore from backup, both flags are set without querying any deploying entities.
        if (DeploymentUtils.isRestoredFromBackup(managementEntityRepository)) {
            // if the system is restored from backup, force redeploy of both policies.
            updatePolicyStatus = new UpdatePolicyStatus(true, true);
        } else {
            boolean isAccessPolicyDeploying = isAccessPolicyOrRuleDeploying();
            // If first disjunkt is true, second does not have to be evaluated
            // (and second may both take some time to complete and/or involve DB operations)
            boolean isFirewallPolicyAffected = isAccessPolicyDeploying || isPolicyAffected();
            // References are updated only when an access policy or rule itself is deploying. For
            // example, a deploying SSL rule alone yields firewall status true and references
            // false.
            updatePolicyStatus = new UpdatePolicyStatus(isFirewallPolicyAffected, isAccessPolicyDeploying);
        }
        logger.info(
            "Generated UpdatePolicyStatus in {} ms: updateFirewallPolicyStatus={}, updatePolicyReferences={}",
            stopwatch.elapsed(TimeUnit.MILLISECONDS),
            updatePolicyStatus.isUpdateFirewallPolicyStatus(),
            updatePolicyStatus.isUpdatePolicyReferences()
        );

        return updatePolicyStatus;
    }

    private boolean isPolicyAffected() {
        NextDeploymentConfigurator.PolicyDeploymentStatus cachedStatus =
            deploymentConfigurator.getPolicyDeploymentStatus();

        final boolean result;
        // ENABLED and DISABLED answer without touching the DB. Any other value, including null,
        // falls through to the repository queries.
        if (cachedStatus == NextDeploymentConfigurator.PolicyDeploymentStatus.ENABLED) {
            result = true;
        } else if (cachedStatus == NextDeploymentConfigurator.PolicyDeploymentStatus.DISABLED) {
            result = false;
        } else {
            LOGGER.info("Cached PolicyDeploymentStatus value is '{}', therefore going to calculate it from the DB",
                cachedStatus);
            result = isIdentityOrSslRuleDeploying() || isPolicyDependentEntitiesDeploying();
        }

        return result;
    }

    private boolean isIdentityOrSslRuleDeploying() {
        return (hasDeployingEntityOfType(IdentityRule.class) || hasDeployingEntityOfType(SSLRule.class));
    }

    private boolean isAccessPolicyOrRuleDeploying() {
        return (hasDeployingEntityOfType(AccessPolicy.class) || hasDeployingEntityOfType(AccessRule.class));
    }

    /**
     * Counts entities of the class in DEPLOYING state with internal repository parameters, and is
     * true when at least one exists.
     */
    private <T extends ConfigEntity> boolean hasDeployingEntityOfType(final Class<T> entityClass) {
        return configurationEntityRepository.getCountByState(
            entityClass, ObjectState.DEPLOYING, RepositoryParam.internal()
        ) > 0;
    }

    private boolean isPolicyDependentEntitiesDeploying() {
        final Set<Class<? extends ConfigEntity>> classesToExclude =
            this.context.getObjectTypesToExcludeFromDeploy();

        // Collects the ids of all deploying nodes, skipping the types the context excludes from
        // deploy. It then asks whether any object of the firewall update classes depends on those
        // ids.
        Set<Long> deployingPolicyObjectsIds = deploymentRepository.getAllDeployingNodeIds(classesToExclude);
        boolean result = deploymentRepository.areAnyObjectsOfTypeDependentOnNodeIds(
            BaseSnortExporter.FIREWALL_UPDATE_CLASSES, deployingPolicyObjectsIds
        );
        LOGGER.info("Is entities being deployed which depend on firewall policies: {}", result);
        return result;
    }

    private String moveDeploymentDbFile(String deploymentDBLocation)
        throws IOException
    {
        // The whole parent directory of the database file is moved, not just the file. For
        // /a/b/x.db and a relocated deploy dir /d, the result is /d/b/x.db.
        File dbFile = new File(deploymentDBLocation);
        File source = new File(dbFile.getParentFile().toString());
        File target = new File(Utils.relocateFile(deployDbDir));
        // The true argument creates the target directory if it is absent. The move fails with an
        // IOException if the target already holds a directory of the same name.
        FileUtils.moveDirectoryToDirectory(source, target, true);
        return target.getAbsolutePath() + "/" + dbFile.getParentFile().getName() + "/" + dbFile.getName();
    }
}
