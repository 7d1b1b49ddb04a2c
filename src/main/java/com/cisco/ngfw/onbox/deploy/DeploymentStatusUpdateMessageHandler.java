/*
 * Turns deployment-status-update messages from the config dispatcher into immediate background
 * jobs. registerForCDMessages runs after injection and registers this bean for
 * CD_CMD_DEPLOYMENT_STATUS_UPDATE. Each incoming body is parsed with Jackson and dropped when it
 * is unparsable or its status is not SUCCESS. A surviving message goes to one of two jobs: an
 * HA-break standby cleanup job, or an HA config-sync import job that is skipped when the local
 * firewall config checksum already equals the next deployed checksum in the HA deploy metadata.
 * Job-creation failures of type NGFWApplicationException are logged and swallowed, so handling a
 * message never fails on them.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.DeploymentStatusUpdate;
import com.cisco.ngfw.onbox.backend.repositories.DatabaseInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ha.HAService;
import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.HaBreakCleanupImmediate;
import com.cisco.ngfw.onbox.models.HaConfigSyncImmediate;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.cd.ConfigDispatcherMessageHandler;
import com.cisco.ngfw.onbox.utils.cd.ConfigDispatcherMessages;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DeploymentStatusUpdateMessageHandler implements ConfigDispatcherMessageHandler {
    private static Logger logger = LoggerFactory.getLogger(DeploymentStatusUpdateMessageHandler.class);

    @Value("${haSync.location}")
    String haSyncFile;

    /**
     * The mapper comes from the shared factory rather than being built per message.
     */
    private ObjectMapper objMapper = ObjectMapperFactory.getInstance();

    /**
     * Spring uses the path after the colon when the property is not set.
     */
    @Value("${cisco.deploy.db.location:/ngfw/var/cisco/deploy/db/}")
    public String deployDbDir;

    @Autowired JobExecutionService jobExecutionService;

    @Autowired
    protected ConfigDispatcherCommunicator configDispatcherCommunicator;

    @Autowired
    private DeploymentUtils deploymentUtils;

    @Autowired
    private HAService haService;

    @Autowired
    private DatabaseInfoRepository databaseInfoRepository;

    /**
     * Runs once after dependency injection, so configDispatcherCommunicator is already set when
     * the handler registers itself.
     */
    @PostConstruct
    public void registerForCDMessages(){
        configDispatcherCommunicator.registerConfigDispatcherMessagehandler(ConfigDispatcherMessages.CD_CMD_DEPLOYMENT_STATUS_UPDATE, this);
    }

    public void onReceivingConfigDispatcherMessage(ConfigDispatcherMessages messageType, String rawMessageContent) {
        DeploymentStatusUpdate deploymentStatusUpdate = null;

        // A parse or mapping IOException drops the message after logging; it is not retried.
        try {
            deploymentStatusUpdate = objMapper.readValue(rawMessageContent, DeploymentStatusUpdate.class);
        } catch (IOException e) {
            logger.error("Unable to map the string message into a deployment status update message using object mapper:" + e.getMessage());
            return;
        }

        logger.info("Received a DeploymentStatusUpdate message with status " + deploymentStatusUpdate.getStatus()+ " and transaction id "
                + deploymentStatusUpdate.getTransactionId());
        // A null status or any status other than SUCCESS stops here, so failed deployments never
        // schedule a job.
        if (deploymentStatusUpdate.getStatus() == null || !deploymentStatusUpdate.getStatus().equals(
                com.cisco.ngfw.messages.DeploymentStatus.Status.SUCCESS)) {
            logger.error("CD reported deployment failure, so not triggering the import or the get status call in deployment status update returned null");
            return;
        }

        // The cleanup job and the config-sync job are exclusive per message: when the transaction
        // id marks an HA break on standby, only cleanup is scheduled.
        boolean isStandbyBreak = deploymentUtils.checkForHABreakStandby(deploymentStatusUpdate.getTransactionId());

        if (isStandbyBreak) {
            logger.info("scheduling a ha break standby cleanup job");
            scheduleHABreakStandbyCleanup(deploymentStatusUpdate.getTransactionId());
            return;
        }

        scheduleHAConfigSyncImmediateTask(deploymentStatusUpdate);
    }

    private void scheduleHAConfigSyncImmediateTask(DeploymentStatusUpdate deploymentStatusUpdate) {
        // Compare the local config checksum with the next deployed checksum to decide whether to trigger an HA config import
        logger.info("The Transaction ID is: " + deploymentStatusUpdate.getTransactionId());
        // The HA metadata is looked up by the transaction id as a string, while the job below is
        // given the numeric id.
        String transactionId = String.valueOf(deploymentStatusUpdate.getTransactionId());
        HADeployMetaData haDeployMetaData = haService.getHADeployMetaData(transactionId);
        // DatabaseInfo is loaded by a fixed UUID to read the locally deployed config checksum.
        DatabaseInfo databaseInfo = databaseInfoRepository.getObjectByUuid(DatabaseInfo.class,
                "00000001-0000-0000-0000-000000000001", new RepositoryParam());

        String localDeployedConfigChecksum = databaseInfo.getFirewallConfigChecksum();
        String nextDeployChecksum = haDeployMetaData.getNextDeployedConfigChecksum();
        String lastDeployChecksum = haDeployMetaData.getLastDeployedConfigChecksum();
        logger.info("Comparing checksum: " + "local checksum: " +
                localDeployedConfigChecksum + ". Last checksum: " + lastDeployChecksum + ". Next checksum: " + nextDeployChecksum);

        // Skip the import when the local checksum already matches the next deployed checksum
        if (localDeployedConfigChecksum != null && localDeployedConfigChecksum.equals(nextDeployChecksum)) {
            logger.info("skipping HA import since the devices already up to date.");
            return;
        }

        logger.info("submitting a HA import job.");
        addHAConfigSyncImmediateTask(deploymentStatusUpdate.getTransactionId());

    }

    private void addHAConfigSyncImmediateTask(long transactionId) {
        // Built as an IMMEDIATE job so the job service runs it right away rather than on a
        // schedule.
        HaConfigSyncImmediate dbImportSchedule = new HaConfigSyncImmediate(transactionId, Boolean.FALSE);
        dbImportSchedule.setScheduleType(JobExecutionType.IMMEDIATE);
        logger.info("Scheduling database import task as part of DEPLOY");
        try {
            // Only NGFWApplicationException is caught, so other runtime exceptions from the job
            // service propagate to the message dispatcher.
            jobExecutionService.create(HaConfigSyncImmediate.class, dbImportSchedule, new ServiceParam().userName(""));
        } catch (NGFWApplicationException e) {
            logger.error("Failed ha config sync job:" + e.getMessage());
        }
    }

    private void scheduleHABreakStandbyCleanup(Long transactionId) {
        HaBreakCleanupImmediate theJob = new HaBreakCleanupImmediate();
        theJob.setTransactionId(transactionId);
        theJob.setScheduleType(JobExecutionType.IMMEDIATE);

        try {
            // The cleanup job is created under the "system-user" name, and the success log after
            // the try runs even when creation failed.
            jobExecutionService.create(HaBreakCleanupImmediate.class, theJob, new ServiceParam().userName("system-user"));
        } catch (NGFWApplicationException e) {
            logger.error("Failed ha standby break cleanup job:" + e.getMessage());
        }

        logger.info("scheduled an ha standby break cleanup job");
    }
}
