/*
 * Switches the intrusion inspection engine between snort2 and snort3, choosing the direction from
 * whichever version is enabled when the job starts. run rejects the job if undeployed changes
 * exist (unless the job bypasses that check) and sets a cache flag for the duration of the switch.
 * It then optionally downloads rule packages, records the new version, and loads rules. For 3→2,
 * it first squashes custom policies and clears compiled snort3 objects. Afterwards it moves rule
 * overrides from the old engine's policies to the same-uuid policies of the new engine, exports
 * intrusion config and schedules a forced deployment. Progress and outcome go to the job history;
 * on failure, pending SnortVersion and SRUVersion changes are discarded.
 */
package com.cisco.ngfw.onbox.ToggleInspectionEngine;

import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDataRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SRUIntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.backend.services.DeploymentService;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser;
import com.cisco.ngfw.onbox.backend.utils.SRUUtils;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.deployment.sqlite.exporters.IntrusionPolicySnortExporter;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.lsp.service.LSPDBUpdateService;
import com.cisco.ngfw.onbox.lsp.service.LSPUpdateType;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.DeploymentData;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.SRUImmediateJobType;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.JobHistoryToggleInspectionEngine;
import com.cisco.ngfw.onbox.models.sru.models.ToggleInspectionEngine;
import com.cisco.ngfw.onbox.sru.service.SRUUpdateServices;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ToggleInspectionEngineJob
        extends NgfwJob<ToggleInspectionEngine, JobHistoryToggleInspectionEngine> {


    private static Logger LOGGER = LoggerFactory.getLogger(ToggleInspectionEngineJob.class);
    /**
     * Fixed size of the access-rule id batches used by migrateAccessRules when squashing policies,
     * independent of maxUpdateRulesBatchSize.
     */
    public static final int RULES_TO_MIGRATE_BATCH_SIZE = 100;
    /**
     * Largest number of rule configs sent in one updateRules call while moving overrides;
     * Iterators.partition rejects a value of zero or less with IllegalArgumentException.
     */
    @Value("${updateRules.maxBatchSize}")
    public int maxUpdateRulesBatchSize;

    @Autowired
    SnortRepository snortRepository;
    @Value("${deploy.packages.location}")
    String deployPackagesDirectory;
    @Autowired
    SRUUpdateServices sruUpdateServices;
    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepositorySnort2;
    @Autowired
    IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    @Autowired
    @Qualifier("intrusionPolicyServiceSnort3")
    IntrusionPolicyService intrusionPolicyServiceSnort3;
    @Autowired
    @Qualifier("intrusionPolicyServiceSnort2")
    IntrusionPolicyService intrusionPolicyServiceSnort2;
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    ContainerEntityService containerEntityService;
    @Autowired
    ManagementEntityRepository managementEntityRepository;
    @Autowired
    DeploymentRepository deploymentRepository;
    @Autowired
    PendingChangesAnalyser pendingChangesAnalyser;
    @Autowired
    SRUIntrusionPolicyRepository sruIntrusionPolicyRepository;
    @Autowired
    DeploymentService deploymentService;
    @Autowired
    AuditService auditService;
    @Autowired
    HAStatusRepository haStatusRepository;
    @Autowired
    IntrusionPolicyUtils intrusionPolicyUtils;
    /**
     * Both beans are optional at wiring time and are only used together by exportIntrusionConfig.
     */
    @Autowired(required=false)
    SnortDbOperations dbOperations;
    @Autowired(required=false)
    IntrusionPolicySnortExporter intrusionPolicySnortExporter;
    @Autowired
    ConfigurationEntityService configEntityService;
    @Autowired
    IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;
    @Autowired
    LSPDBUpdateService lspdbUpdateService;
    @Autowired
    SRUUtils sruUtils;
    @Autowired
    NGFWCache ngfwCache;
    @Autowired
    DeploymentDataRepository deploymentDataRepository;
    @Autowired
    NgfwTemplate template;
    // base policy uuids that are supported by snort2
    private static final List<String> VALID_SNORT2_INTRUSION_POLICY_UUID = ImmutableList
            .of("6c66b83c-bc23-55b6-879d-c4d847443503", "4cba6c52-6a07-54cd-a324-5bb7be06a484",
                    "3c7d3f87-c264-504e-9a16-4a9cd5fc502c", "0f9e8294-d03d-5b1f-a70c-549ca9213405");


    /**
     * Returns true only when every step through scheduling the deployment finished; failures are
     * caught, turned into a toggle-failed job history message and reported as false, except the
     * pending-change check, which throws before the try.
     */
    @Override
    public boolean run(ToggleInspectionEngine jobExecution,
                       JobHistoryToggleInspectionEngine jobHistory, JobExecutionContext context) {

        // Bypassing skips this check and also the rollback in the finally block, so both depend on
        // the same flag.
        if (!jobExecution.getBypassPendingChangeValidation()) {
            DeploymentData deploymentData =
                    deploymentDataRepository.getEntity("default", RepositoryParam.internal());
            // A missing deployment data row is treated like pending changes; e.g. 3 objects to
            // deploy rejects the job before the cache flag is set, so no job history message is
            // written.
            if (Objects.isNull(deploymentData)
                    || deploymentData.getNumberOfObjectsToDeploy() != 0) {
                LOGGER.error(
                        "Before switch SNORT version, any pending changes need to be deployed");
                throw new ApplicationException(new MessageData(
                        "VAL.snort3MandatoryDeploymentNeeded"));
            }
        }
        LOGGER.info("Toggle snort version - start");
        // Shared by the override moves and by the rollback discard in the finally block.
        ServiceParam serviceParam = new ServiceParam().numRefLevels(1)
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        MessageData messageData = null;
        // The direction is read once before anything changes; updateSnortVersion later switches
        // the stored version, but this local keeps the original direction for the messages and
        // later steps.
        boolean toggle3To2 = snortRepository.isSnort3Enabled();
        boolean isSuccess = false;
        try {
            // Marks a toggle in progress for other readers of the cache; the finally block removes
            // it on every exit from the try.
            ngfwCache.setKey("SNORT_TOGGLE_IN_PROGRESS", true);
            LOGGER.info("Cloud download flag: {}", jobExecution.getSruUpdate());
            if (!toggle3To2) {
                // Snort2 -> Snort3 Toggle

                if (jobExecution.getSruUpdate()) {
                    updateJobHistoryMessage("VAL.snort3DownloadInProgress");
                    lspdbUpdateService.download();
                    updateJobHistoryMessage("VAL.packageDownloadSuccess");
                }
                // The new version is recorded before the rule database update that uses
                // VERSION_TOGGLE.
                intrusionPolicyUtils.updateSnortVersion(toggle3To2, false);
                updateJobHistoryMessage("VAL.snort3RuleParsingInProgress");
                lspdbUpdateService.update(LSPUpdateType.VERSION_TOGGLE);
            } else {
                // Snort3 -> Snort2 Toggle

                if (jobExecution.getSruUpdate()) {
                    updateJobHistoryMessage("VAL.snort2DownloadInProgress");
                    sruUpdateServices.download();
                    updateJobHistoryMessage("VAL.packageDownloadSuccess");
                }

                // Runs while snort3 is still enabled and before the compiled snort3 objects are
                // cleared, so the custom policies are merged under the snort3 model first.
                squashIpsPolicies();

                // clear the compiled snort3 ips policies before toggling
                intrusionPolicyServiceSnort3.clearIntrusionObjectsOnDisable();
                intrusionPolicyUtils.updateSnortVersion(toggle3To2, false);
                updateJobHistoryMessage("VAL.snort2ForceInstallingInProgress");
                sruUpdateServices.update(true, SRUImmediateJobType.SRU_UPDATE, null);
            }
            // The success message depends on direction and download; e.g. 2→3 with a download
            // gives snort3ToggleSuccessWithUpdate. A later failing step replaces it in a catch
            // block.
            if (jobExecution.getSruUpdate()) {
                messageData =
                        (!toggle3To2) ? new MessageData("VAL.snort3ToggleSuccessWithUpdate")
                                : new MessageData("VAL.snort2ToggleSuccessWithUpdate");
            } else {
                messageData = (!toggle3To2) ? new MessageData("VAL.snort3ToggleSuccess")
                        : new MessageData("VAL.snort2ToggleSuccess");
            }
            // Receives the negated flag, so true means overrides go from snort2 policies to snort3
            // ones.
            moveOverrides(!toggle3To2,serviceParam);

            // export the intrusion config for the snort version being toggled to
            if (!exportIntrusionConfig(toggle3To2)) {
                throw new ApplicationException(new MessageData("GENERAL.exportConfigFailed"));
            }
            // For 2→3, the compiled snort2 policies are cleared only after the export for snort3
            // succeeded.
            if (!toggle3To2) {
                intrusionPolicyServiceSnort2.clearIntrusionObjectsOnDisable(); // clear compiled ips policies
            }
            // startDeployment logs and swallows ApplicationException and NGFWApplicationException
            // from scheduling, so a toggle whose deployment could not be scheduled still returns
            // true.
            startDeployment(toggle3To2);
            isSuccess = true;
        } catch (ApplicationException ex) {
            LOGGER.error(
                    "Toggle Inspection Engine execution failed:" + ExceptionUtils.getStackTrace(ex));
            // The substring drops the first and last characters, the brackets of a standard
            // collection string; e.g. "[Rule update failed]" becomes "Rule update failed".
            String applicationExceptionMessage = ex.getAllMessages().toString();
            if (!toggle3To2) {
                messageData = new MessageData("VAL.snort3ToggleFailed",
                        applicationExceptionMessage.substring(1,
                                applicationExceptionMessage.length() - 1));
            } else {
                messageData = new MessageData("VAL.snort2ToggleFailed",
                        applicationExceptionMessage.substring(1,
                                applicationExceptionMessage.length() - 1));
            }
        } catch (Exception e) {
            LOGGER.error(
                    "Toggle Inspection Engine execution failed:" + ExceptionUtils.getStackTrace(e));
            if (!toggle3To2) {
                messageData = new MessageData("VAL.snort3ToggleFailed", e.getMessage());
            } else {
                messageData = new MessageData("VAL.snort2ToggleFailed", e.getMessage());
            }
        } finally {
            ngfwCache.removeKey("SNORT_TOGGLE_IN_PROGRESS");
            // Rollback runs only on failure without bypass. A failure during the discard is logged
            // and does not stop the job history update below.
            if (!isSuccess && ! jobExecution.getBypassPendingChangeValidation()) { // undo any pending changes
                try {
                    Set<Class> classesForDiscard =
                            Sets.newHashSet(SnortVersion.class, SRUVersion.class);
                    pendingChangesAnalyser.discardPendingChanges(serviceParam, true,
                            classesForDiscard);
                    snortRepository.clearIsSnort3EnabledBoolean();
                    LOGGER.info("Rolled back all pending changes");
                } catch (NGFWApplicationException e) {
                    LOGGER.error("Failure while discarding pending changes:" + e.getApplicationException().getAllMessages().toString());
                }
            }
            // messageData is still null only when something that is not an Exception left the try
            // block; then no job history message is written.
            if (messageData != null) {
                String message = messageData.getMessage();
                updateJobHistoryMessage(message);
            }
            LOGGER.info("Toggle snort version - end");
        }
        return isSuccess;
    }

    /**
     * Method used to upgrade the overrides
     * If {@param isSwitchToSnort3} is true, overrides will be moved from snort2 to snort3
     * If {@param isSwitchToSnort3} is false, overrides will be moved from snort3 to snort2
     * @param isSwitchToSnort3
     */
    protected void moveOverrides(boolean isSwitchToSnort3,ServiceParam serviceParam) throws NGFWApplicationException {

        if (isSwitchToSnort3) {
            moveSnort2Overrides(serviceParam);

        } else {
            moveSnort3Overrides(serviceParam);
        }
    }

    /**
     * Reads the custom snort2 policies and, for each one, converts its overridden gid:sid states
     * into snort3 overrides via sruUtils. It applies them in batches to the snort3 policy with the
     * same uuid, then clears the snort2 overrides. Policies without overrides are skipped
     * untouched.
     */
    private void moveSnort2Overrides(ServiceParam serviceParam) throws NGFWApplicationException {
        ServiceParam param = new ServiceParam().numRefLevels(1);
        List<FilterCriteria>
                fcList = new ArrayList<>(Arrays.asList(new FilterCriteria("isSystemDefined", "false", ":")));
        param.setFilterCriterias(fcList);
        EntityList<IntrusionPolicy> intrusionPolicies = intrusionPolicyRepositorySnort2.getAll(param);
        param.setFilterCriterias(null);

        for (IntrusionPolicy snort2Policy : intrusionPolicies.getEntities()) {
            LOGGER.info("porting overrides of: " + snort2Policy.getName());
            Map<String, IntrusionRuleState> snort2GidSidToState =
                    intrusionPolicyRepositorySnort2.getGidSidToOverriddenRuleStateMap(snort2Policy.getUuid());

            if (MapUtils.isEmpty(snort2GidSidToState)) {
                LOGGER.info("overrides list is empty for policy: " + snort2Policy.getName());
                continue;
            }
            List<IntrusionRuleConfig> ruleToUpdate = new ArrayList<>();
            sruUtils.getSnort3OverridesFromSnort2Overrides(snort2GidSidToState).forEach(
                    (k,v) -> ruleToUpdate.add(new IntrusionRuleConfig(k, v, null)));
            Iterator<IntrusionRuleConfig> iterator = ruleToUpdate.iterator();
            // With 250 converted overrides and a batch size of 100, three updates of 100, 100 and
            // 50 rules are sent. The policy is re-read for every batch, so each update carries its
            // current version rather than the one read before earlier batches.
            Iterators.partition(iterator, maxUpdateRulesBatchSize).forEachRemaining(rules -> {
                IntrusionPolicy updatedPolicy = intrusionPolicyRepositorySnort3.getObjectByUuid(snort2Policy.getUuid(), new ServiceParam());
                IntrusionPolicyRuleUpdate ruleUpdate = new IntrusionPolicyRuleUpdate();
                ruleUpdate.setUuid(updatedPolicy.getUuid());
                ruleUpdate.setVersion(updatedPolicy.getVersion());
                ruleUpdate.setRuleConfigs(rules);
                try {
                    intrusionPolicyServiceSnort3.updateRules(ruleUpdate, serviceParam);
                } catch (NGFWApplicationException e) {
                    // A failed batch stops the move and fails the toggle, so the Snort 2
                    // overrides are not cleared.
                    LOGGER.error("errored while update rules", e);
                    // The unwrapped ApplicationException can leave the lambda, which cannot throw
                    // the checked form; run's first catch turns it into the toggle-failed message.
                    throw e.getApplicationException();
                };
            });
            // Reached only after all batches for this policy succeeded, so overrides are never
            // cleared from the source before they exist in the target.
            intrusionPolicyServiceSnort2.clearPolicyOverrides(snort2Policy, serviceParam);
        }
    }

    /**
     * Mirrors moveSnort2Overrides in the other direction. Overrides come from each snort3 policy's
     * overridden signatures, and sruUtils maps them to snort2 rules through a gid:sid to rule uuid
     * map.
     */
    private void moveSnort3Overrides(ServiceParam serviceParam) throws NGFWApplicationException {
        ServiceParam param = new ServiceParam().numRefLevels(1);
        List<FilterCriteria>
                fcList = new ArrayList<>(Arrays.asList(new FilterCriteria("isSystemDefined", "false", ":")));
        param.setFilterCriterias(fcList);
        EntityList<IntrusionPolicy> intrusionPolicies = intrusionPolicyServiceSnort3.getAll(param);
        param.setFilterCriterias(null);

        // Loaded once and reused for every policy instead of once per policy.
        Map<String, String> mapSnort2GidSidToUuid = intrusionPolicyRepositorySnort2.getAllRuleGidSidToUuid();
        for (IntrusionPolicy snort3Policy : intrusionPolicies.getEntities()) {
            Map<String, IntrusionRuleState> snort3Overrides = snort3Policy.getOverridenSignatures();
            if (MapUtils.isEmpty(snort3Overrides)) {
                LOGGER.info("snort3 overrides list is empty for: " + snort3Policy.getName());
                continue;
            }
            List<IntrusionRuleConfig> rulesToUpdate = new ArrayList<>();
            sruUtils.getSnort2OverridesFromSnort3Overrides(snort3Overrides, mapSnort2GidSidToUuid)
                    .forEach((k, v) ->
                            rulesToUpdate.add(new IntrusionRuleConfig(k,v,null)));
            Iterator<IntrusionRuleConfig> iterator = rulesToUpdate.iterator();
            Iterators.partition(iterator, maxUpdateRulesBatchSize).forEachRemaining(rules -> {
                // The snort3 policy's uuid is looked up in the snort2 repository, relying on both
                // engines sharing policy uuids.
                IntrusionPolicy updatedPolicy = intrusionPolicyRepositorySnort2.getObjectByUuid(snort3Policy.getUuid(), new ServiceParam());
                IntrusionPolicyRuleUpdate ruleUpdate = new IntrusionPolicyRuleUpdate();
                ruleUpdate.setUuid(updatedPolicy.getUuid());
                ruleUpdate.setVersion(updatedPolicy.getVersion());
                ruleUpdate.setRuleConfigs(rules);
                try {
                    intrusionPolicyServiceSnort2.updateRules(ruleUpdate, serviceParam);
                } catch (NGFWApplicationException e) {
                    // A failed batch stops the move and fails the toggle, so the Snort 3
                    // overrides are not cleared below.
                    LOGGER.error("errored while update rules", e);
                    throw e.getApplicationException();
                };
            });
            intrusionPolicyServiceSnort3.clearPolicyOverrides(snort3Policy, serviceParam);
        }
    }

    /**
     * Clearing the stored checksum leaves the next deployment with nothing to match the current
     * configuration against; a missing deployment info row is only logged.
     */
    private void resetDeployedChecksum() {
        LOGGER.info("setting last deployed checksum to null");
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        if (deploymentInfo != null) {
            deploymentInfo.setLastDeployedConfigChecksum(null);
            deploymentRepository.updateDeploymentInfo(deploymentInfo);
        } else {
            LOGGER.error("Could not fetch deploymentinfo from database");
        }
    }
    /**
     * A false result makes run fail the toggle with exportConfigFailed; the direction flag tells
     * the exporter which version's config to write.
     */
    private boolean exportIntrusionConfig(boolean toggle3To2) {
        DeltaGenContext context =
                new CrudDeltaGenContext(null, configurationEntityRepository, RepositoryParam.internal());
        return intrusionPolicySnortExporter.exportConfigPostToggle(toggle3To2, dbOperations,context);
    }

    /**
     * starts automatic deployment after successful snort version toggle
     *
     * schedules deployment in NEW mode using the system user,
     * resets deployed checksum and forces deployment
     *
     * @param toggle3To2
     */
    private void startDeployment(boolean toggle3To2) {
        // Only the first reported node state is checked; a null or empty list is treated as not
        // standby and deployment goes ahead.
        List<HANodeState> linaNodeStates = haStatusRepository.getNodeStateFromLina();
        if (linaNodeStates != null && linaNodeStates.size() > 0 && HANodeState.HA_STANDBY_NODE
                .equals(linaNodeStates.get(0))) {
            LOGGER.info("skipping automatic deployment on stand by device");
            return;
        }
        resetDeployedChecksum();
        LOGGER.info("Triggering an automatic deployment snort version toggle");
        // The deployment is scheduled as the system user, with force set in the deployment info.
        ServiceParam serviceParam = new ServiceParam().userName("system-user");
        try {
            DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
            deploymentInfo.setForceDeployment(Boolean.TRUE); // make sure deployment happens
            deploymentRepository.updateDeploymentInfo(deploymentInfo);
            // The deploy message is built from the prefix and the direction, then scheduled as a
            // NEW deployment.
            deploymentService.scheduleDeployment(intrusionPolicyUtils.getDeploySnortMessage("Automatic Deployment - Snort version toggle ",
                    toggle3To2), DeploymentType.NEW,
                    new DeploymentStatus(), DeploymentStatus.class, serviceParam);
            LOGGER.info("Successfully scheduled deployment");

        } catch (ApplicationException | NGFWApplicationException ae) {
            LOGGER.info(
                    "Snort version toggle automatic deployment will not be scheduled:" + ae.getMessage());
        }
    }
    /**
     * Squashes the custom intrusion policies so that each snort2 supported base policy keeps a
     * single candidate custom policy; access rules are moved to the candidate policies and the
     * remaining custom policies are deleted
     *
     * @throws NGFWApplicationException
     */
    protected void squashIpsPolicies() throws NGFWApplicationException {
        ServiceParam param = new ServiceParam().numRefLevels(1);
        List<FilterCriteria>
                fcList = new ArrayList<>(Arrays.asList(new FilterCriteria("isSystemDefined", "false", ":")));
        param.setFilterCriterias(fcList);
        // Custom policies are grouped by base policy uuid; e.g. A and B on base X and C on base Y
        // give {X:[A,B], Y:[C]}.
        Collection<IntrusionPolicy> policies = configEntityService.getAll(IntrusionPolicy.class, param).getEntities();
        Map<String, List<IntrusionPolicy>> talos2custPolMap = new HashMap();
        policies.forEach(p -> {
            List<IntrusionPolicy> custPolList = talos2custPolMap.get(p.getBasePolicy().getUuid());
            if (null == custPolList) {
                custPolList = new ArrayList<>();
                talos2custPolMap.put(p.getBasePolicy().getUuid(), custPolList);
            }
            custPolList.add(p);
        });
        param.setFilterCriterias(null);

        // custom policy uuid to the ids of the objects referencing it
        Map<String, Collection<Long>> pol2refIds = new HashMap<>();
        // Pick candidate policy for each base policy with most number of references
        Map<String, IntrusionPolicy> talos2CandidateCustPolMap = new HashMap<>();
        talos2custPolMap.entrySet().forEach(e ->{
            e.getValue().forEach(p -> {
                // Each policy's incoming references are stored by policy uuid and reused later for
                // migrating access rules.
                Collection<Long> refIds =
                        configurationEntityRepository.getIncomingRelationshipsSourcesForTarget(IntrusionPolicy.class, p.getNodeId(), param);
                pol2refIds.put(p.getUuid(), refIds);

                IntrusionPolicy candPol1 = talos2CandidateCustPolMap.get(p.getBasePolicy().getUuid());
                // The candidate is the policy with the most references; the strict comparison
                // keeps the first seen on ties. E.g. A with 3 and B with 5 references makes B the
                // candidate of X.
                if (null == candPol1 || pol2refIds.get(p.getUuid()).size() > pol2refIds.get(candPol1.getUuid()).size()) {
                    talos2CandidateCustPolMap.put(p.getBasePolicy().getUuid(), p);
                }
            });
        });

        // Migration Phase
        //  move access rules to the candidate policies
        for (IntrusionPolicy policy : policies) {
            // Move access rules of custom policies whose base policy is not supported by snort 2 to the candidate of 6c66b83c-bc23-55b6-879d-c4d847443503
            if (!VALID_SNORT2_INTRUSION_POLICY_UUID.contains(policy.getBasePolicy().getUuid())) {
                // Every policy on an unsupported base moves its references here, including the
                // candidate of that base, to the candidate under the first entry of
                // VALID_SNORT2_INTRUSION_POLICY_UUID.
                migrateAccessRules(pol2refIds.get(policy.getUuid()), talos2CandidateCustPolMap.get("6c66b83c-bc23-55b6-879d-c4d847443503"));
            }
            // Move access rules of non candidate policies to the candidate policy of the same base policy
            else {
                // The candidate of a supported base keeps its own references.
                if (policyToBeMigrated(policy, talos2CandidateCustPolMap)) {
                    migrateAccessRules(pol2refIds.get(policy.getUuid()), talos2CandidateCustPolMap.get(policy.getBasePolicy().getUuid()));
                }
            }
        }

        // Cleanup Phase
        // Base policy of the candidate will be set to null and its name will be set to the snort2 policy name
        for (Map.Entry<String, List<IntrusionPolicy>> entry : talos2custPolMap.entrySet()) {
            // Runs after every reference has been moved, so deleted policies no longer have
            // references.
            String talosPolUuid = entry.getKey();
            // Delete the custom policies of a base policy not supported in snort 2 and the base policy itself
            if (!VALID_SNORT2_INTRUSION_POLICY_UUID.contains(talosPolUuid)) {
                List<String> uuidsToDelete = entry.getValue().stream().map(IntrusionPolicy::getUuid).collect(Collectors.toList());
                if (uuidsToDelete.size() > 0) {
                    configEntityService.delete(IntrusionPolicy.class, uuidsToDelete, param);
                }
                // After its custom policies, the unsupported base policy itself is deleted through
                // the repository.
                configurationEntityRepository.delete(IntrusionPolicy.class, talosPolUuid, param);
            } else {
                IntrusionPolicy candPol = talos2CandidateCustPolMap.get(talosPolUuid);
                // Every custom policy of a supported base except its candidate is deleted.
                List<String> uuidsToDelete = entry.getValue().stream().filter(p -> !p.getUuid().equals(candPol.getUuid())).map(IntrusionPolicy::getUuid).collect(Collectors.toList());
                if (uuidsToDelete.size() > 0) {
                    configEntityService.delete(IntrusionPolicy.class, uuidsToDelete, param);
                }
                String snort2PolicyName = intrusionPolicyRepositorySnort3.getS2IpsNameFromS3IpsUuidUsingSnort2EquivalentMap(candPol.getBasePolicy().getUuid());
                LOGGER.info("Updating candidate policy name: {} {} to {}", candPol.getName(), candPol.getUuid(), snort2PolicyName);
                // The description is copied before the base policy is detached, since it is read
                // from the base policy.
                candPol.setDescription(candPol.getBasePolicy().getDescription());
                candPol.setName(snort2PolicyName);
                candPol.setBasePolicy(null);
                // The candidate is saved with the snort2 name found through the equivalence map
                // and no base policy.
                configurationEntityRepository.update(IntrusionPolicy.class, candPol, param);
            }
        }
    }

    // A policy is migrated unless it is the candidate policy of its base policy
    private boolean policyToBeMigrated(IntrusionPolicy policy, Map<String, IntrusionPolicy> talos2CandidateCustPolMap) {
        // StringUtils.equals compares uuids without failing on null values.
        IntrusionPolicy candPol = talos2CandidateCustPolMap.get(policy.getBasePolicy().getUuid());
        return !StringUtils.equals(candPol.getUuid(), policy.getUuid());
    }

    /**
     * Splits the ids into batches of RULES_TO_MIGRATE_BATCH_SIZE; e.g. 230 ids give batches of
     * 100, 100 and 30, the last sent after the loop when i is 30.
     */
    private void migrateAccessRules(Collection<Long> ids2Migrate,
                                      IntrusionPolicy candPolicy) throws NGFWApplicationException {
        List<Long> idsBatch = new ArrayList<>();
        int i = 0;
        for (Long id : ids2Migrate) {
            idsBatch.add(id);
            ++i;
            if (RULES_TO_MIGRATE_BATCH_SIZE == i) {
                migrateBatchOfAccessRules(idsBatch, candPolicy);
                // The same list is reused for the next batch, which works because
                // migrateBatchOfAccessRules copies the ids before using them.
                idsBatch.clear();
                i = 0;
            }
        }
        if (0 != i) {
            migrateBatchOfAccessRules(idsBatch, candPolicy);
        }
    }

    /**
     * Loads the referencing access rules with one reference level, points each at the candidate
     * policy and saves them through updateContained under the container with the fixed uuid.
     */
    private void migrateBatchOfAccessRules(Collection<Long> ids2Migrate,
                                           IntrusionPolicy candPolicy) throws NGFWApplicationException {
        ServiceParam param = new ServiceParam();
        Collection<AccessRule> accessRulesWithRef =
                configurationEntityRepository.getObjsAndRefsByIds(AccessRule.class,
                        new ArrayList<>(ids2Migrate), param.numRefLevels(1));
        // The candidate is re-read for every batch, so each batch links to the policy as currently
        // stored rather than the copy held since squashing began.
        IntrusionPolicy candPolicyRefreshed = configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, candPolicy.getUuid(), param);
        // Each rule is a distinct object and only its own field is set, so the parallel stream
        // writes no shared state.
        accessRulesWithRef.parallelStream().forEach(accessRule -> {
            accessRule.setIntrusionPolicy(candPolicyRefreshed);
        });
        containerEntityService.updateContained(AccessRule.class,
                "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", accessRulesWithRef,
                null, param);
    }

}
