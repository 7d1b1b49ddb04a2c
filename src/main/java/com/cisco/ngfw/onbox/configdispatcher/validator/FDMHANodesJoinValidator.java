/*
 * Decides whether a standby node may join an HA pair by comparing its own HA deploy metadata with
 * the metadata the active node placed in the deployment directory for a transaction.
 * performValidation resolves its collaborators from the Spring application context on first use
 * and returns SUCCESS at once for an HA break deployment. Otherwise it loads both metadata objects
 * and hands them to compareHADeployMetadataFromActiveAndStandby. That method runs an ordered chain
 * of checks covering chassis, licensing, model, interfaces, failover links, cloud services and
 * analytics hosts, and returns the response of the first check that fails. When all of them pass,
 * md5Mismatch verifies the checksums of the transferred data-plane files, unless rsyncd transfer
 * is allowed.
 */
package com.cisco.ngfw.onbox.configdispatcher.validator;

import com.cisco.ngfw.configdispatcher.enums.ValidationResponseType;
import com.cisco.ngfw.configdispatcher.validator.HANodesValidatorIF;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.InterfacePresenceRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.FDMHANodesJoinValidationResponseType;
import com.cisco.ngfw.onbox.deploy.RsyncUtils;
import com.cisco.ngfw.onbox.deploy.ha.HADeployMetaDataUtils;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.models.ha.HADeployMetaData;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;
import com.cisco.ngfw.onbox.utils.LinaCommunicatorUtils;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.cisco.ngfw.onbox.utils.PlatformUtils;
import com.cisco.ngfw.onbox.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Each result is a ValidationResponseType whose FDM-specific constants name the first failing
 * check, with SUCCESS meaning the join may proceed. Collaborators are cached in instance fields
 * after the first lookup, so later calls on the same instance reuse them.
 */
public class FDMHANodesJoinValidator implements HANodesValidatorIF {

    /**
     * Appended to a directory path ending in /fdm, so the leading slash supplies the separator:
     * for transaction 42 the data file is /ngfw/var/cisco/deploy/db/42/fdm/ha_sync.dat before
     * Utils.relocateFile is applied.
     */
    public static final String HA_SYNC_DAT = "/ha_sync.dat";
    /**
     * Names the file whose content is the expected checksum of ha_sync.dat.
     */
    public static final String HA_SYNC_MD5 = "/ha_sync.md5";
    private static final String FDM_PACKAGE_PATH = "/fdm/";
    /**
     * Used with String.matches, which requires the whole file name to match, so a name such as
     * sru_working-1.tgz qualifies but sru_working.tgz.bak does not.
     */
    public static final String SRU_WORKING_TGZ_PATTERN = "^sru_working.*tgz$";
    public static final String SRU_WORKING_MD5_PATTERN = "^sru_working.*md5$";
    /**
     * Root of the per-transaction deployment directories; every path built here appends the
     * transaction id and then an /fdm subpath. It is a mutable static, so changing it affects
     * every instance.
     */
    protected static String deployDbDir = "/ngfw/var/cisco/deploy/db/";
    private static Logger logger = LoggerFactory.getLogger(FDMHANodesJoinValidator.class);
    private HADeployMetaDataUtils haDeployMetaDataUtils;
    private RsyncUtils rsyncUtils;
    private DeploymentUtils deploymentUtils;
    private LinaCommunicatorUtils linaCommunicatorUtils;
    private InterfacePresenceRepository interfacePresenceRepository;
    /**
     * Used only to render both metadata objects as JSON for the log.
     */
    private ObjectMapper objectMapper = ObjectMapperFactory.getInstance();
    /**
     * Passed as the timeout argument of both LINA chassis queries in compareChassisSerialNumber.
     */
    public static final Long TIME_OUT = 30000L;
 
    @Override
    public ValidationResponseType performValidation(long transactionId) {
        // Collaborators are resolved only when one of these three fields is unset. The interface
        // repository is fetched in the same block, so it is set whenever this block runs, while
        // rsyncUtils is resolved separately in md5Mismatch.
        if (null == deploymentUtils || null == haDeployMetaDataUtils || null == linaCommunicatorUtils) {
            ApplicationContext appContext = null;
            try {
                logger.debug("Going to call getAppContext_WithPollTime with 120 seconds wait time when checking every 5 seconds");
                // An interrupt while waiting is logged and leaves appContext null, which yields
                // APPLICATION_CONTEXT_UNAVAILABLE rather than an exception.
                appContext = ApplicationContextUtils.getAppContext_WithPollTime(120);
            } catch (InterruptedException interruptedException) {
                logger.error("Unable to get applicaton context");
            }
            if (null == appContext) {
                return FDMHANodesJoinValidationResponseType.APPLICATION_CONTEXT_UNAVAILABLE;
            }
            logger.info("The application context is ready");
            deploymentUtils = appContext.getBean(DeploymentUtils.class);
            haDeployMetaDataUtils = appContext.getBean(HADeployMetaDataUtils.class);

            interfacePresenceRepository = appContext.getBean(InterfacePresenceRepository.class);
            linaCommunicatorUtils = appContext.getBean(LinaCommunicatorUtils.class);
        }

        if (null != deploymentUtils) {
            // An HA break deployment for this transaction bypasses every comparison, including the
            // checksum check.
            if (deploymentUtils.checkForHABreakStandby(transactionId)) {
                logger.info("performing an HA break deployment, no validation required");
                return FDMHANodesJoinValidationResponseType.SUCCESS;
            }
        } else {
            logger.error("The deployment utils is not available, cannot verify what kind of deployment this is");
            return FDMHANodesJoinValidationResponseType.UNKNOWN_ERROR;
        }

        if (null != haDeployMetaDataUtils) {
            // The standby's metadata comes from the local utility, while the active's copy is read
            // from the file under the transaction directory, e.g.
            // /ngfw/var/cisco/deploy/db/42/fdm/fdm-metadata.json for transaction 42.
            HADeployMetaData haDeployMetaDataOnStandBy = haDeployMetaDataUtils.getHADeployMetadata();
            String relativePathToFDMMetadataFile = "/fdm/fdm-metadata.json";
            HADeployMetaData haDeployMetaDataOnActive = haDeployMetaDataUtils.readHADeployMetadataFromFile(deployDbDir + transactionId + relativePathToFDMMetadataFile);
            try {
                // Serialization is for logging only; a JsonProcessingException is swallowed so the
                // comparison still runs.
                logger.info("Configuration on standby is:" + objectMapper.writer().writeValueAsString(haDeployMetaDataOnStandBy));
                logger.info("Configuration on active from " + relativePathToFDMMetadataFile  + " and is:" + objectMapper.writer().writeValueAsString(haDeployMetaDataOnActive));
            } catch (JsonProcessingException e) {
                logger.info("Unable to print the contents of configurationMetaDataOnStandBy and configurationMetaDataOnActive, but no impact on functionality");
            }
            ValidationResponseType validationResponseType = compareHADeployMetadataFromActiveAndStandby(haDeployMetaDataOnStandBy, haDeployMetaDataOnActive, transactionId);
            logger.info("compareConfigurationMetadataFromActiveAndStandby returned:\t" + validationResponseType.getDetails());
            return validationResponseType;
        } else {
            logger.error("The configurationMetaDataUtils was not populated");
            return FDMHANodesJoinValidationResponseType.UNKNOWN_ERROR;
        }
    }

    /**
     * The checks run in a fixed order and the first failure wins, so when several things differ
     * only the earliest one in this sequence is reported. Reordering them changes which error the
     * caller sees.
     */
    public ValidationResponseType compareHADeployMetadataFromActiveAndStandby(HADeployMetaData haDeployMetaDataOnStandBy, HADeployMetaData haDeployMetaDataOnActive, long transactionId) {
        try {
            // The same-chassis check applies only when both model identifiers are in the 9300
            // chassis set. Matching serials in the metadata are not enough on their own: the
            // serials reported by LINA must also match.
            if (PlatformUtils.CHASSIS_9300.contains(haDeployMetaDataOnActive.getModelNumberAndId()) && PlatformUtils.CHASSIS_9300.contains(haDeployMetaDataOnStandBy.getModelNumberAndId())) {
                if (haDeployMetaDataOnActive.getChassisSerialNumber().equals(haDeployMetaDataOnStandBy.getChassisSerialNumber())) {
                    // metadata serial numbers match; confirm with the serial numbers reported by LINA
                    if (compareChassisSerialNumber()) {
                        logger.error("Active and Standby Nodes cannot be on the same chassis.");
                        return FDMHANodesJoinValidationResponseType.SAME_CHASSIS_ERROR;
                    }
                }
            }

            // The version result is stored rather than returned at once. A mismatch fails the join
            // only when the local node is in the standby state; otherwise it only causes the
            // physical interface and cloud region checks below to be skipped.
            boolean softwareVersionMismatch = isNullOrNotEqual(haDeployMetaDataOnActive.getSoftwareVersion(), haDeployMetaDataOnStandBy.getSoftwareVersion());
            // A null on either side counts as a mismatch, so two nodes that both lack a license
            // mode fail here. Passing this check also guarantees a non-null license mode for the
            // evaluation-mode checks further down.
            if (isNullOrNotEqual(haDeployMetaDataOnActive.getLicenseMode(), haDeployMetaDataOnStandBy.getLicenseMode())) {
                return FDMHANodesJoinValidationResponseType.LICENSE_MODE_MISMATCH;
            }
            // Unlike the fields checked with isNullOrNotEqual, the PLR state matches when both
            // sides are null.
            if (!(isPLRLicenseStateMatches(haDeployMetaDataOnActive.getPlrLicenseState(), haDeployMetaDataOnStandBy.getPlrLicenseState()))){
                return FDMHANodesJoinValidationResponseType.PLR_LICENSE_MODE_MISMATCH;
            }
            // Objects.equals also treats two nulls as equal.
            if (! Objects.equals(haDeployMetaDataOnActive.getLicenseExportControl(),
                                 haDeployMetaDataOnStandBy.getLicenseExportControl()))
                return FDMHANodesJoinValidationResponseType.LICENSE_EXPORT_COMPLIANCE_MISMATCH;

            if (isNullOrNotEqual(haDeployMetaDataOnActive.getModelNumberAndId(), haDeployMetaDataOnStandBy.getModelNumberAndId())) {
                return FDMHANodesJoinValidationResponseType.MODEL_NUMBER_MISMATCH;
            }
            if ((softwareVersionMismatch) && (isStandbyNode())) {
                return FDMHANodesJoinValidationResponseType.SOFTWARE_VERSION_MISMATCH;
            }

            if (!softwareVersionMismatch) {
                // Only reached when the versions match; the standby must offer every physical
                // interface the active has.
                if (!isValidPhysicalInterfaceComparison(haDeployMetaDataOnActive, haDeployMetaDataOnStandBy)) {
                    return FDMHANodesJoinValidationResponseType.PHYSICAL_INTERFACES_MISMATCH;
                }
            }
            if (isNullOrNotEqual(haDeployMetaDataOnActive.getStatefulFailoverInterface(), haDeployMetaDataOnStandBy.getStatefulFailoverInterface())) {
                return FDMHANodesJoinValidationResponseType.FAILOVER_STATE_INTERFACE_MISMATCH;
            }
            if (isNullOrNotEqual(haDeployMetaDataOnActive.getFailoverInterface(), haDeployMetaDataOnStandBy.getFailoverInterface())) {
                return FDMHANodesJoinValidationResponseType.FAILOVER_LINK_INTERFACE_MISMATCH;
            }
            // The EtherChannel member checks matter only when both nodes report the failover link,
            // and then the stateful link, as an EtherChannel; otherwise they pass.
            if (!isECMemberIntfMatchesIfFailIntfIsECInf(haDeployMetaDataOnActive, haDeployMetaDataOnStandBy)) {
                return FDMHANodesJoinValidationResponseType.FAILOVER_LINK_EC_MEM_INTF_MISMATCH;
            }
            if (!isECMemberIntfMatchesIfStateFailIntfIsECInf(haDeployMetaDataOnActive, haDeployMetaDataOnStandBy)) {
                return FDMHANodesJoinValidationResponseType.FAILOVER_STATE_EC_MEM_INTF_MISMATCH;
            }
            // These three cloud-service checks apply only in evaluation license mode and only in
            // one direction. A feature enabled on the active but disabled on the standby fails,
            // while a feature enabled only on the standby passes.
            if (haDeployMetaDataOnActive.getLicenseMode().equals(ConnectionType.EVALUATION.toString()) && haDeployMetaDataOnActive.isDefenseOrchestratorEnabled() && !haDeployMetaDataOnStandBy.isDefenseOrchestratorEnabled()) {
                return FDMHANodesJoinValidationResponseType.CISCO_DEFENSE_ORCHESTRATOR_DISABLED_ON_STANDBY;
            }
            if (haDeployMetaDataOnActive.getLicenseMode().equals(ConnectionType.EVALUATION.toString()) && haDeployMetaDataOnActive.isTelemetryEnabled() && !haDeployMetaDataOnStandBy.isTelemetryEnabled()) {
                return FDMHANodesJoinValidationResponseType.CISCO_SUCCESS_NETWORK_DISABLED_ON_STANDBY;
            }
            if (haDeployMetaDataOnActive.getLicenseMode().equals(ConnectionType.EVALUATION.toString()) && haDeployMetaDataOnActive.isEventToCloudEnabled() && !haDeployMetaDataOnStandBy.isEventToCloudEnabled()) {
                return FDMHANodesJoinValidationResponseType.CISCO_THREAT_RESPONSE_DISABLED_ON_STANDBY;
            }
            // StringUtils.equals treats two null regions as a match.
            if ((!softwareVersionMismatch) && cloudRegionMismatch(haDeployMetaDataOnStandBy, haDeployMetaDataOnActive)) {
                return FDMHANodesJoinValidationResponseType.CLOUD_REGIONS_NOT_MATCH;
            }
            // The analytics host sets must hold the same members regardless of order; a null set
            // and an empty set count as equal.
            if (!equalSets(haDeployMetaDataOnActive.getFirepowerAnalyticsCenterHosts(), haDeployMetaDataOnStandBy.getFirepowerAnalyticsCenterHosts())) {
                logger.error("The Firepower Analytics Server hosts differ between the two nodes during HA join, active: {} / standby: {}",
                        haDeployMetaDataOnActive.getFirepowerAnalyticsCenterHosts(),
                        haDeployMetaDataOnStandBy.getFirepowerAnalyticsCenterHosts());
                return FDMHANodesJoinValidationResponseType.FAC_REGISTRATION_MISMATCH;
            }
            // Reaching this line means every metadata check passed, so the final result depends
            // only on the transferred file checksums.
            return md5Mismatch(transactionId);
        } catch (Exception ex) {
            logger.error("compareHADeployMetadataFromActiveAndStandby threw an exception: ", ex);
            return FDMHANodesJoinValidationResponseType.UNKNOWN_ERROR;
        }
    }

    private <T> boolean equalSets(Set<T> setA, Set<T> setB) {
        logger.debug("Comparing sets {} and {}", setA, setB);
        // Two sets are equal when both are null or empty, or when both are non-null with equal
        // size and setA contains all of setB. For example, {a,b} and {b,a} match, null and an
        // empty set match, and {a} and null do not.
        return (CollectionUtils.isEmpty(setA) && CollectionUtils.isEmpty(setB)) ||
                (setA != null && setB != null && setA.size() == setB.size() && setA.containsAll(setB));
    }

    /**
     * We need to ensure the active doesn't merge with a standby that is in the same chassis.
     *
     * return true if both peers are in the same chassis.
     *
     * both Ftds are in the same chassis if the chassis serial numbers of the active and standby peers match
     *
     **/
    private boolean compareChassisSerialNumber() {
        String[] cliReader = null;
        String standbyChassisSerialNumber = "";
        String activeChassisSerialNumber = "";

        // Get standby chassis info
        try
        {
            // Each LINA query has its own try block. A timeout or error on one side leaves that
            // serial as the empty string and still runs the other query.
            cliReader = linaCommunicatorUtils.runLinaCommand(LinaCommunicatorUtils.SHOW_CHASSIS_DETAIL_STANDBY, TIME_OUT, 2);
            logger.info("Standby chassis detail: {}", String.join("\n", cliReader));
            for (String line : cliReader) {
                if (line.startsWith("Chassis Serial Number")) {
                    // The serial is the text between the first and second colon, trimmed, so the
                    // line "Chassis Serial Number: ABC123" yields "ABC123". Only the first
                    // matching line is used.
                    standbyChassisSerialNumber = line.split(":")[1].trim();
                    logger.info("Standby serial number: " + standbyChassisSerialNumber);
                    break;
                }
            }
        }
        catch (TimeoutException toe)
        {
            logger.error("timeout getting standby chassis details");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get active chassis info
        try
        {
            cliReader = linaCommunicatorUtils.runLinaCommand(LinaCommunicatorUtils.SHOW_CHASSIS_DETAIL_ACTIVE, TIME_OUT, 2);
            logger.info("Active chassis detail: {}", String.join("\n", cliReader));
            for (String line : cliReader) {
                if (line.startsWith("Chassis Serial Number")) {
                    activeChassisSerialNumber = line.split(":")[1].trim();
                    logger.info("Active serial number: " + activeChassisSerialNumber);
                    break;
                }
            }
        }
        catch (TimeoutException toe)
        {
            logger.error("timeout getting active chassis details");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Plain string equality of the two parsed serials decides the result.
        return standbyChassisSerialNumber.equals(activeChassisSerialNumber);

    }

    private boolean cloudRegionMismatch(HADeployMetaData haDeployMetaDataOnStandBy, HADeployMetaData haDeployMetaDataOnActive) {
        return !StringUtils.equals(haDeployMetaDataOnActive.getCloudRegion(), haDeployMetaDataOnStandBy.getCloudRegion());
    }

    private boolean isStandbyNode() {
        // Reads the "default" HA status entity with forceOperation set. Only the HA_STANDBY_NODE
        // state counts as standby, and a missing status counts as not standby, so in that case a
        // version mismatch does not fail the join.
        HAStatusRepository haStatusRepository = ApplicationContextUtils.getAppContext().getBean(HAStatusRepository.class);
        HAStatus haStatus = haStatusRepository.getEntity("default", new RepositoryParam().userName("").forceOperation(true));
        if (haStatus == null) {
            logger.error("ha status is null? assuming nodes are not in app sync");
            return false;
        }
        if (HANodeState.HA_STANDBY_NODE.equals(haStatus.getNodeState())) {
            return true;
        }
        return false;
    }

    private boolean isNullOrNotEqual(String obj1, String obj2) {
        // Returns true for a mismatch: ("7.0","7.0") gives false, while ("7.0",null) and
        // (null,null) both give true.
        return null == obj1 || null == obj2 || !obj1.equals(obj2);
    }

    private FDMHANodesJoinValidationResponseType md5Mismatch(long transactionId) {
        // Resolved lazily here, independently of performValidation, from the application context
        // without waiting.
        if (null == rsyncUtils) {
            ApplicationContext appContext = ApplicationContextUtils.getAppContext();
            rsyncUtils = appContext.getBean(RsyncUtils.class);
        }
        // When rsyncd transfer is allowed, the file checksum comparison is skipped entirely and
        // SUCCESS is returned.
        if (rsyncUtils.isRsyncdAllowed()) {
            // the md5 validation was performed at the time of transferring the file, nothing
            // further to be done here
            logger.info("rsyncd is being used, checksum validation done at import time");
            return FDMHANodesJoinValidationResponseType.SUCCESS;
        }

        StringBuilder deploymentArtifactPath = new StringBuilder();
        deploymentArtifactPath.append(deployDbDir).append(transactionId).append("/fdm");

        // Every path goes through Utils.relocateFile before use. The same directory string is also
        // used to find the archive and its checksum file by pattern.
        String haSyncDatPath = Utils.relocateFile(deploymentArtifactPath.toString() + HA_SYNC_DAT);
        String haSyncDatPathMd5Path = Utils.relocateFile(deploymentArtifactPath.toString() + HA_SYNC_MD5);

        // get the data plane files for comparison
        String md5ChecksumOfHaSyncDat = NGFWFileUtils.getMd5Checksum(new File(haSyncDatPath));
        String md5ChecksumOfSruWorkingTgz = NGFWFileUtils.getMd5Checksum(getSruWorkingTgzFile(deploymentArtifactPath.toString()));

        String expectedMd5ChecksumOfHASyncDat = null;
        String expectedMd5ChecksumOfSruWorkingTgz = null;

        try {
            // The expected checksum is the whole file content read as a string and compared by
            // exact equality, so the file must contain exactly the string getMd5Checksum produces.
            // A read failure is reported as the mismatch for the file whose checksum could not be
            // read.
            expectedMd5ChecksumOfHASyncDat = FileUtils.readFileToString(new File(haSyncDatPathMd5Path));
        } catch (IOException e) {
            logger.error("Unable to read the expected md5 checksum of ha_syn.dat:" + e.getMessage());
            return FDMHANodesJoinValidationResponseType.MD5_CHECKSUM_MISMATCH_FOR_HA_SYNC_DAT;

        }
        try {
            expectedMd5ChecksumOfSruWorkingTgz = FileUtils.readFileToString(getSruWorkingTgzMd5File(deploymentArtifactPath.toString()));
        } catch (IOException e) {
            logger.error("Unable to read the expected md5 checksum of sru_working.tgz" + e.getMessage());
            return FDMHANodesJoinValidationResponseType.MD5_CHECKSUM_MISMATCH_FOR_SRU_WORKING_TGZ;
        }

        // The archive is checked before ha_sync.dat, so when both differ the archive mismatch is
        // the one reported.
        if (!md5ChecksumOfSruWorkingTgz.equals(expectedMd5ChecksumOfSruWorkingTgz)) {
            logger.error("The md5 checksum of sru_working.tgz is not equal to the expected value");
            return FDMHANodesJoinValidationResponseType.MD5_CHECKSUM_MISMATCH_FOR_SRU_WORKING_TGZ;
        }
        if (!md5ChecksumOfHaSyncDat.equals(expectedMd5ChecksumOfHASyncDat)) {
            logger.error("The md5 checksum of ha_sync.dat is not equal to the expected value");
            return FDMHANodesJoinValidationResponseType.MD5_CHECKSUM_MISMATCH_FOR_HA_SYNC_DAT;
        }
        logger.info("The MD5Checksum of sru_working.tgz and ha_sync.dat are as expected");
        return FDMHANodesJoinValidationResponseType.SUCCESS;
    }

    private File getSruWorkingTgzFile(String deploymentArtifactPath) {
        File deploymentArtifactDirectory = new File(Utils.relocateFile(deploymentArtifactPath));
        // Returns the first entry whose whole name matches the pattern, or null when none match.
        // File.listFiles gives no ordering guarantee, so when several files match, which one is
        // chosen is unspecified.
        for (File file : deploymentArtifactDirectory.listFiles()) {
            if (file.getName().matches(SRU_WORKING_TGZ_PATTERN)) {
                return file;
            }
        }
        return null;
    }

    private File getSruWorkingTgzMd5File(String deploymentArtifactPath) {
        // Works like getSruWorkingTgzFile, but for the checksum file. The archive and its checksum
        // file are paired only because both match their patterns in the same directory.
        File deploymentArtifactDirectory = new File(Utils.relocateFile(deploymentArtifactPath));
        for (File file : deploymentArtifactDirectory.listFiles()) {
            if (file.getName().matches(SRU_WORKING_MD5_PATTERN)) {
                return file;
            }
        }
        return null;
    }

    private boolean isValidPhysicalInterfaceComparison(HADeployMetaData active,HADeployMetaData standby) {

        // The check is one-directional: the standby set must contain the active set. Active
        // {Ethernet1/1, Ethernet1/2} with standby {Ethernet1/1, Ethernet1/2, Ethernet1/3} passes,
        // while the reverse fails. A null set on either side fails at once.
        Set<String> activeHardwareNames = active.getPresentPhysicalInterfaceHardwareNames();
        Set<String> standbyHardwareNames = standby.getPresentPhysicalInterfaceHardwareNames();

        if (activeHardwareNames == null || standbyHardwareNames == null) {
            logger.error("activeHardwareNames or standbyHardwareNames was null");
            return false;
        }


        if (standbyHardwareNames.containsAll(activeHardwareNames)) {
            logger.info("standbyHardwareNames contains all activeHardwareNames");
            logHardwareNames(activeHardwareNames, standbyHardwareNames);
            return true;
        }

        logger.info("standbyHardwareNames did not contain all activeHardwareNames; getting updated interface list from LINA");
        // On a miss, the standby side is replaced by the interfaces the repository reports as
        // present in LINA, and the containment test runs once more; the active list is not reread.
        // This depends on interfacePresenceRepository having been resolved by performValidation.
        standbyHardwareNames = interfacePresenceRepository.getPresentLinaInterfaces();

        if (standbyHardwareNames.containsAll(activeHardwareNames)) {
            logger.info("standbyHardwareNames contains all activeHardwareNames");
            logHardwareNames(activeHardwareNames, standbyHardwareNames);
            return true;
        }

        logger.error("standbyHardwareNames does not contain all activeHardwareNames");
        logHardwareNames(activeHardwareNames, standbyHardwareNames);

        return false;

    }

    private void logHardwareNames(Set<String> activeHardwareNames, Set<String> standbyHardwareNames) {
        // Builds a single multi-line log entry listing the active names, then the standby names,
        // one per line.
        StringBuilder logMessageSB = new StringBuilder("List of HardwareNames: \n");
        activeHardwareNames.forEach(name -> logMessageSB.append(String.format("\tactive:  %s\n", name)));
        standbyHardwareNames.forEach(name -> logMessageSB.append(String.format("\tstandby: %s\n", name)));
        logger.info(logMessageSB.toString());
    }

    private boolean isECMemberIntfMatchesIfFailIntfIsECInf(HADeployMetaData active,HADeployMetaData standby) {
        // Member interfaces are compared only when both nodes flag the failover link as an
        // EtherChannel; if either side does not, the check passes.
        if (active.isFailoverIntfAnEtherchannelIntf() && standby.isFailoverIntfAnEtherchannelIntf()) {
            return isECMemberIntfMatches(active.getFailoverEtherChannelMemIntfHardwareNames(), standby.getFailoverEtherChannelMemIntfHardwareNames());
        } else {
            return true;
        }
    }

    private boolean isECMemberIntfMatchesIfStateFailIntfIsECInf(HADeployMetaData active,HADeployMetaData standby) {
        if (active.isStateFailoverIntfAnEtherchannelIntf() && standby.isStateFailoverIntfAnEtherchannelIntf()) {
            return isECMemberIntfMatches(active.getStatefulFailoverEtherChannelMemIntfHardwareNames(), standby.getStatefulFailoverEtherChannelMemIntfHardwareNames());
        } else {
            return true;
        }
    }

    private boolean isECMemberIntfMatches(Set<String> activeMemIntfHardwareNames, Set<String> standbyMemIntefHardwareNames) {
        // Unlike equalSets, null or empty member sets never match, even when both sides are empty.
        // Otherwise each set must contain the other, so {Ethernet1/1, Ethernet1/2} matches
        // {Ethernet1/2, Ethernet1/1}.
        if (null == activeMemIntfHardwareNames || null == standbyMemIntefHardwareNames || activeMemIntfHardwareNames.isEmpty() || standbyMemIntefHardwareNames.isEmpty()) {
            return false;
        }
        return activeMemIntfHardwareNames.containsAll(standbyMemIntefHardwareNames) && standbyMemIntefHardwareNames.containsAll(activeMemIntfHardwareNames);
    }
    private boolean isPLRLicenseStateMatches(String activePLRLicenseState, String standbyPLRLicenseState){
        // Two null states match; a null on only one side does not, e.g. (null,"x") gives false.
        if(activePLRLicenseState==null)
            return standbyPLRLicenseState==null;
        return activePLRLicenseState.equals(standbyPLRLicenseState);
    }
}
