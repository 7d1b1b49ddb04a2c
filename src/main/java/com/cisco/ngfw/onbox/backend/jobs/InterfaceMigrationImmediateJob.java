/*
 * Quartz job that moves configuration from one network interface to another and records the
 * outcome in its job history. run looks up both interfaces by UUID, names the job, marks it in
 * progress and hands the work to InterfaceMigration. On success it may force the next deploy to be
 * full through markFullDeploy. Import failures become per-entity violation strings through
 * convertToViolations, and a nothing-to-migrate result counts as success. For the three handled
 * outcomes, the finally block writes the final history message.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.backend.InterfaceMigration;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.exceptions.NothingToMigrateException;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.InterfaceMigrationImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryInterfaceMigration;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InterfaceMigrationImmediateJob extends NgfwJob<InterfaceMigrationImmediate, JobHistoryInterfaceMigration> {
    @Autowired
    InterfaceMigration interfaceMigration;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    DeploymentRepository deploymentRepository;

    /**
     * A single default RepositoryParam is shared by both interface lookups.
     */
    RepositoryParam repoParam = new RepositoryParam();

    /**
     * Set at the start of each run from the job execution; run reads the interface IDs and the job
     * name from it.
     */
    InterfaceMigrationImmediate migrateInterfaceImmediate;

    private static final Logger LOGGER = LoggerFactory.getLogger(InterfaceMigrationImmediateJob.class);

    private static final String SUCCESSFUL_MESSAGE = "Migration is successful";

    private static final String INPROGRESS_MESSAGE = "Migration is in progress";

    private static final String FAILED_MESSAGE = "Migration failed. Error: %s";

    @Override
    public boolean run(
            InterfaceMigrationImmediate jobExecution,
            JobHistoryInterfaceMigration jobHistory,
            JobExecutionContext context)
            throws JobExecutionException {
        this.migrateInterfaceImmediate = jobExecution;

        AddressableNetworkInterface sourceInterface =
                configurationEntityRepository.getObjectByUuid(
                        AddressableNetworkInterface.class,
                        migrateInterfaceImmediate.getSourceInterfaceId(),
                        repoParam);

        AddressableNetworkInterface destInterface =
                configurationEntityRepository.getObjectByUuid(
                        AddressableNetworkInterface.class,
                        migrateInterfaceImmediate.getDestinationInterfaceId(),
                        repoParam);

        boolean success = false;
        String message = null;

        try {
            // The missing-interface error is thrown inside the try, so the
            // NGFWApplicationException handler below turns it into a failed result carrying that
            // message.
            if (sourceInterface == null || destInterface == null) {
                throw new NGFWApplicationException(
                        new ApplicationException(
                                new MessageData(
                                        "VAL.interfaceMigrateSourceAndDestinationMustBeInterfaces",
                                        new String[0])));
            }

            // calculate job name
            String sourceName = sourceInterface.getName() != null ? sourceInterface.getName()
                    : sourceInterface.getHardwareName();
            String destName = destInterface.getName() != null ? destInterface.getName()
                    : destInterface.getHardwareName();
            // Both names passed into the job name fall back to the hardware name when getName
            // returns null.
            jobHistory.setJobName(migrateInterfaceImmediate.getJobName(sourceName, destName));
            // The in-progress message is written before the migration call, so the history shows
            // it while the work runs. The finally block later replaces it.
            updateJobHistoryMessage(INPROGRESS_MESSAGE);
            String sourceIntfMessage = sourceInterface.getHardwareName() + "(" + sourceInterface.getUuid() + ")";
            String destIntfMessage = destInterface.getHardwareName() + "(" + destInterface.getUuid() + ")";
            LOGGER.info("Interface migration is in progress. "
                    + "Source Interface:" + sourceIntfMessage + " Destination Interface:" + destIntfMessage);
            // Throws ConfigImportFailedException, NothingToMigrateException or
            // NGFWApplicationException for the outcomes handled below.
            interfaceMigration.migrateInterfaceConfiguration(sourceInterface, destInterface, new ServiceParam());
            success = true;
            message = SUCCESSFUL_MESSAGE;
            // If source interface is not present then set next deploy as full.
            markFullDeploy(sourceInterface);
            return true;

        } catch (ConfigImportFailedException cie) {
            // The individual violations go into the job history, while the returned message
            // carries only their count.
            List<String> violationsList = new ArrayList<>();
            message = convertToViolations(cie, violationsList);
            jobHistory.setViolations(violationsList);
            return false;
        } catch (NothingToMigrateException e) {
            LOGGER.info("Nothing to migrate");
            // Nothing to migrate is reported as success, but markFullDeploy is not reached on this
            // path.
            success = true;
            message = new MessageData("VAL.intfMigrationExportNothingToExport", new String[0]).getMessage();
            return true;
        } catch (NGFWApplicationException e) {
            LOGGER.error("Interface migration failed.", e);
            // The failure text is the exception message placed into the fixed "Migration failed.
            // Error: %s" template.
            message = String.format(FAILED_MESSAGE, e.getMessage());
            return false;
        } finally {
            // Both branches store the same message; success only adds the info log.
            if (success) {
                updateJobHistoryMessage(message);
                LOGGER.info("Interface migration successful");
            } else {
                updateJobHistoryMessage(message);
            }
        }
    }

    /**
     * Clears the stored last-deployed config checksum when the source is a PhysicalInterface or
     * SubInterface whose getPresent is false; the log reports this as marking the next deploy
     * full. Any other interface type, or a present interface, leaves the deployment info
     * unchanged.
     */
    private void markFullDeploy(AddressableNetworkInterface sourceInterface) {
        boolean nextDeployFull = false;
        if (sourceInterface instanceof PhysicalInterface) {
            PhysicalInterface intf = (PhysicalInterface)sourceInterface;
            if(!intf.getPresent()) {
                nextDeployFull = true;
            }
        } else if (sourceInterface instanceof SubInterface) {
            SubInterface intf = (SubInterface)sourceInterface;
            if(!intf.getPresent()) {
                nextDeployFull = true;
            }
        }

        if (nextDeployFull) {
            DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
            deploymentInfo.setLastDeployedConfigChecksum(null);
            deploymentRepository.updateDeploymentInfo(deploymentInfo);
            LOGGER.info("Marked next deploy as full as sourceInterface is not present");
        }

    }


    /**
     * Fills the caller's violationsList with one entry per failing config entity and returns the
     * failure message for the job history. Messages are grouped by the UUID of their source
     * entity. For example, messages a and b for entity X of kind k, plus c for entity Y, produce
     * two entries. X's entry holds its id, its kind and both messages, each followed by a newline,
     * and the returned text reports a count of 2.
     */
    public static String convertToViolations(ConfigImportFailedException cie, List<String> violationsList) {

        Map<String, StringBuilder> violationsMap = new HashMap<>();
        Map<String, String> uuidToTypeMap = new HashMap<>();
        if (cie.getDetailedMessages() != null && !cie.getDetailedMessages().isEmpty()) {

            for (MessageData detailedMessage : cie.getDetailedMessages()) {
                Object sourceEntity = detailedMessage.getSourceEntity();
                // Messages without a ConfigEntity source have no UUID to group by and are dropped.
                if (!(sourceEntity instanceof ConfigEntity)) {
                    continue;
                }
                ConfigEntity cfgSourceEntity = (ConfigEntity) sourceEntity;
                StringBuilder errorMessagesStringBuilder = violationsMap.get(cfgSourceEntity.getUuid());
                if (null == errorMessagesStringBuilder) {
                    errorMessagesStringBuilder = new StringBuilder();
                }
                errorMessagesStringBuilder.append(detailedMessage.getMessage()).append('\n');
                violationsMap.put(cfgSourceEntity.getUuid(), errorMessagesStringBuilder);
                // If one UUID appears with several kinds, the last kind seen is kept.
                uuidToTypeMap.put(cfgSourceEntity.getUuid(), cfgSourceEntity.getKind());
            }

            // The entries come from a HashMap, so their order in violationsList is not fixed.
            for (Map.Entry<String, StringBuilder> entry : violationsMap.entrySet()) {
                String uuid = entry.getKey();
                String entityType = uuidToTypeMap.get(uuid);
                StringBuilder msgsStringBuilder = entry.getValue();
                StringBuilder temp = new StringBuilder();
                violationsList.add(temp.append("id: ").append(uuid).append('\n').
                        append(" type: ").append(entityType).append('\n').
                        append(" message: ").append(msgsStringBuilder.toString()).toString());
            }

            LOGGER.info("Interface migration failed. Violations in " + violationsList.size()
                    + " objects, please fix the violations.");
            // If every detailed message was dropped, the list stays empty and the reported count
            // is 0.
            MessageData msgDataObject = new MessageData("VAL.intfMigrationViolationsExist",
                    new String[]{String.valueOf(violationsList.size())});

            return String.format(FAILED_MESSAGE, msgDataObject.getMessage());

        } else {
            // With no detailed messages there is nothing to group, so violationsList is left as
            // given and a generic unknown-error message is returned.
            LOGGER.error("Interface migration failed, Could not calculate violations, please check logs.", cie);
            MessageData msgDataObject = new MessageData("GENERAL.unknownError", new String[0]);
            return String.format(FAILED_MESSAGE, msgDataObject.getMessage());
        }
    }

}
