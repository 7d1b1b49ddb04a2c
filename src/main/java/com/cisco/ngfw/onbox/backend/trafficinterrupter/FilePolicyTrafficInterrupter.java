/*
 * Decides whether deploying file policy changes will restart the inspection engine, and reports
 * that as a traffic interruption cause. It answers both for file policy diffs and, through
 * registration with the access policy interrupter, for access policy diffs, and both paths run the
 * same check. The check compares a singleton restart counter entity in the committed store against
 * its deployed copy. A warning is raised only when one side has no restart-capable usage and the
 * other side has some.
 */
package com.cisco.ngfw.onbox.backend.trafficinterrupter;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicySnortRestartCounter;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruptionCause;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilePolicyTrafficInterrupter implements TrafficInterrupter<FilePolicy> {

    @Autowired
    public ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    SystemInformationRepository sysInfoRepsitory;

    private static Logger logger = LoggerFactory.getLogger(FilePolicyTrafficInterrupter.class);
    /**
     * A device whose reported model string equals this value never gets a file policy interruption
     * cause.
     */
    private static final String ASA_5515_MODEL = "Cisco ASA5515-X Threat Defense";

    /**
     * Spring runs this constructor before field injection, and its repository arguments are not
     * stored, so the check relies on the autowired fields set afterwards.
     */
    @Autowired
    public FilePolicyTrafficInterrupter(ConfigurationEntityRepository repository, SystemInformationRepository sysInfoRepository,
                                        AccessPolicyTrafficInterrupter accessPolicyTrafficInterrupter) {

        // Once registered, an access policy comparison also runs the file policy restart check
        // below.
        accessPolicyTrafficInterrupter.register(this::findInterruptionCauses);
    }

    @Override
    public Set<TrafficInterruptionCause> findInterruptionCauses(FilePolicy committed, FilePolicy deployed) {
        return filePolicyInterruptionCause();
    }

    /**
     * Ignores both access policies and runs the same counter comparison used for file policy
     * diffs.
     */
    public Set<TrafficInterruptionCause> findInterruptionCauses(AccessPolicy committed, AccessPolicy deployed) {
        return filePolicyInterruptionCause();
    }

    // Check if the snortRestart will occur
    //
    // @return Set<TrafficInterruptionCause>
    public Set<TrafficInterruptionCause> filePolicyInterruptionCause() {
        // An empty set means no interruption; callers get at most one cause,
        // FILE_POLICY_CONFIGURED.
        Set<TrafficInterruptionCause> causes = new LinkedHashSet<>();
        boolean willSnortRestart = false;
        // When no system information is stored, the model falls back to an empty string, which
        // does not match, so the check continues.
        if (ASA_5515_MODEL.equals(sysInfoRepsitory.getObjectForClass(FTDSystemInformation.class).map(FTDSystemInformation::getModelNumber).orElse(""))) {
            return causes;
        }
        // The lookups below run as an internal request with an empty user name rather than as the
        // calling user.
        RepositoryParam repositoryParam = new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        // The same fixed UUID is read from the committed store and from the deployed store, so the
        // two counters describe the same entity before and after deployment.
        FilePolicySnortRestartCounter snortRestartCounter = configurationEntityRepository.getObjectByUuid(FilePolicySnortRestartCounter.class, "00000007-0000-0000-0000-000000000001", repositoryParam);
        FilePolicySnortRestartCounter snortRestartDeployedCounter = configurationEntityRepository.getDeployedObjectByUuid(FilePolicySnortRestartCounter.class, "00000007-0000-0000-0000-000000000001", repositoryParam);
        // If either counter is missing, for example before the first deployment, no cause is
        // reported.
        if (null == snortRestartDeployedCounter || null == snortRestartCounter) {
            return causes;
        }
        logger.debug("Snort restart committed counter : " + snortRestartCounter.getSnortRestartCapableFileRuleCount());
        logger.debug("Snort restart deployed counter : " + snortRestartDeployedCounter.getSnortRestartCapableFileRuleCount());
        //Condition to add a warning
        // 1. In commited Store the inspectEnabledFilePoliciesUuidSet is empty and the snortRestartableFileRule count is 0
        // 2. And in the Deployed store the snortRestartableFileRule count is more than 0 or inspectEnabledFilePoliciesUuidSet is not empty
        if ((snortRestartCounter.getInspectEnabledFilePoliciesUuidSet().size() == 0 && snortRestartCounter.getSnortRestartCapableFileRuleCount() == 0) &&
                (snortRestartDeployedCounter.getSnortRestartCapableFileRuleCount() > 0 ||
                        snortRestartDeployedCounter.getInspectEnabledFilePoliciesUuidSet().size() > 0)) {
            willSnortRestart = true;
            logger.info("Snort restart warning is shown to release the used instance");
        }

        // Condition to add a warning
        // 1. In Deployed Store the snortresartableFileRule count is 0 and inspectEnabledfilePoliciesUuidSet is empty
        // 2. And in commited Store we have the !(inspectEnabledFilePoliciesUuidSet is empty and snortRestartableFileRule is 0)
        else if ((snortRestartDeployedCounter.getInspectEnabledFilePoliciesUuidSet().size() == 0 && snortRestartDeployedCounter.getSnortRestartCapableFileRuleCount() == 0) &&
                (snortRestartCounter.getSnortRestartCapableFileRuleCount() > 0 ||
                        snortRestartCounter.getInspectEnabledFilePoliciesUuidSet().size() > 0)) {
            willSnortRestart = true;
            logger.info("Snort restart warning as it would use the snort instance ");
        }
        if (willSnortRestart) {
            logger.info("Snort warning is triggered");
            causes.add(TrafficInterruptionCause.FILE_POLICY_CONFIGURED);
        }

        return causes;
    }
}
