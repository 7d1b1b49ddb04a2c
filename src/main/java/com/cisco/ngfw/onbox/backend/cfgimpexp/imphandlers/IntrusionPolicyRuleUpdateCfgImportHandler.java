/*
 * Applies an imported rule-update entry directly to an existing intrusion policy instead of saving
 * the entry itself. beforeSaveSanitizedEntity finds the policy by name through the Snort2 policy
 * repository. updateRules then turns gid:sid rule names into uuids and applies them in batches,
 * passing the policy version from one batch to the next. updateRuleGroups validates the group
 * configs and applies them through the Snort3 policy repository. Every lookup miss or validation
 * message becomes a ConfigImportFailedException, and every normal return is false, so the base
 * importer never stores the entry.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroupConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicyRuleUpdateCfgImportHandler extends ConfigImportHandlerBase<IntrusionPolicyRuleUpdate> {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionPolicyRuleUpdateCfgImportHandler.class);

    private IntrusionPolicyValidator intrusionPolicyValidator;
    private IntrusionPolicyRepository intrusionPolicyRepositorySnort2;
    private IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;
    private SnortRepository snortRepository;

    /**
     * Used as the modulus for batching in updateRules, so it must be positive; a value of zero
     * would make the modulus throw ArithmeticException.
     */
    @Value("${updateRules.maxBatchSize}")
    public int MAX_UPDATE_RULES_BATCH_SIZE;

    @Autowired
    public IntrusionPolicyRuleUpdateCfgImportHandler(@Qualifier("intrusionPolicyValidator") IntrusionPolicyValidator intrusionPolicyValidator,
                                                     IntrusionPolicyRepository intrusionPolicyRepositorySnort2,
                                                     IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                                     IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3,
                                                     SnortRepository snortRepository) {
        this.intrusionPolicyValidator = intrusionPolicyValidator;
        this.intrusionPolicyRepositorySnort2 = intrusionPolicyRepositorySnort2;
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.intrusionRuleRepositorySnort3 = intrusionRuleRepositorySnort3;
        this.snortRepository = snortRepository;
    }

    /**
     * For IPS policy rule updates, only the rule configs and rule group configs of the incoming model
     * are applied.  The IPS policy being acted on is looked up by the name of the sanitized entity,
     * and its existing version is used for the rule updates.  If no policy with that name is found,
     * the import fails.
     *
     * @param sanitizedEntity
     * @param importContext
     * @param entityRow
     * @return false to skip saving the sanitized entry
     * @throws ConfigImportFailedException
     */
    @Override
    public boolean beforeSaveSanitizedEntity(IntrusionPolicyRuleUpdate sanitizedEntity, CfgImportContext importContext,
                                             SqliteDbHandlerBase.EntityRow entityRow) throws ConfigImportFailedException {
        // An entry with neither rule configs nor group configs has nothing to apply, so it only
        // logs a warning and skips the save.
        boolean ruleConfigsPresent = CollectionUtils.isNotEmpty(sanitizedEntity.getRuleConfigs());
        boolean groupConfigsPresent = CollectionUtils.isNotEmpty(sanitizedEntity.getRuleGroupConfigs());
        if (!ruleConfigsPresent && !groupConfigsPresent) {
            LOGGER.warn("intrusion policy rule update import object has no rule configs or group configs to import?");
            return getOut(sanitizedEntity);
        }
        ConfigImporterParam importerParam = importContext.getImportParam();
        // The service param carries the import request's source, reference depth and user into the
        // policy lookup, the validators and the group update.
        ServiceParam serviceParam = new ServiceParam().requestSource(importerParam.getRequestSource()).numRefLevels(importerParam.getNumRefLevels())
            .userName(importerParam.getUserName());
        // find the ips policy this update is for
        // if not found, nothing can be done
        // otherwise update the existing policy's rules and/or group config data
        IntrusionPolicy origIPS = intrusionPolicyRepositorySnort2.getObjectByName(sanitizedEntity.getName(), serviceParam);
        if (null == origIPS) {
            LOGGER.error("could not find intrusion policy with name from sanitized entity, " +  sanitizedEntity.getName());
            MessageData errorMsg = new MessageData("VAL.entityNotFoundWithName", IntrusionPolicy.class.getSimpleName(), sanitizedEntity.getName());
            throw new ConfigImportFailedException(errorMsg.getMessage());
        }
        try {
            // Seeding the entity with the stored version makes updateRules start its first batch
            // from the policy's current version; when there are only group configs, the entity
            // keeps this version.
            sanitizedEntity.setVersion(origIPS.getVersion());
            if (ruleConfigsPresent) {
                String newVersion = updateRules(origIPS, sanitizedEntity, serviceParam);
                sanitizedEntity.setVersion(newVersion);
            }
            if (groupConfigsPresent) {
                updateRuleGroups(origIPS, sanitizedEntity, serviceParam);
            }
        } catch (ConfigImportFailedException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("failed to update intrusion rules and rule groups for intrusion policy with name " + origIPS.getName() + " uuid " + origIPS.getUuid() + " -- ", e);
            LOGGER.error(ExceptionUtils.getStackTrace(e));
            throw new ConfigImportFailedException(e.getMessage(), e);
        }
        return getOut(sanitizedEntity);
    }

    /**
     * Incoming rule configs are named by gid:sid.  They are transformed
     *  from {gid:sid, state} to {uuid, state}
     * and then validated and applied in batches, carrying the policy version
     * from one batch to the next.
     * @param origIPS IntrusionPolicy
     * @param sanitizedEntity IntrusionPolicyRuleUpdate
     * @param serviceParam ServiceParam
     * @return the policy version after the last batch
     * @throws ConfigImportFailedException
     */
    private String updateRules(IntrusionPolicy origIPS, IntrusionPolicyRuleUpdate sanitizedEntity, ServiceParam serviceParam)
        throws ConfigImportFailedException {
        Map<String, IntrusionRuleState> incomingRuleUpdatesUuidToState = new HashMap<>();

        // Keyed by the gid:sid name. Collectors.toMap throws IllegalStateException on a duplicate
        // name and NullPointerException on a null state; the caller wraps either one as an import
        // failure.
        Map<String, IntrusionRuleState> incomingRuleUpdatesGidSidToState = sanitizedEntity.getRuleConfigs().stream()
            .collect(Collectors.toMap(IntrusionRuleConfig::getName, IntrusionRuleConfig::getState));

        Map<String, String> gidSidToUuidLookup;
        // Under Snort3 the mapping is fetched only for the incoming gid:sids; under Snort2 the
        // whole rule mapping is loaded.
        if (snortRepository.isSnort3Enabled()) {

            // Get GidSid to Uuid Lookup
            gidSidToUuidLookup =
                intrusionRuleRepositorySnort3.getGidSidToUuidMappingFromGidSid(incomingRuleUpdatesGidSidToState.keySet());
        } else {
            gidSidToUuidLookup = intrusionPolicyRepositorySnort2.getAllRuleGidSidToUuid();
        }

        // An empty mapping fails the import and lists every incoming gid:sid.
        if (MapUtils.isEmpty(gidSidToUuidLookup)) {
            throw new ConfigImportFailedException("Unable to find rules for gidSids: " + incomingRuleUpdatesGidSidToState.keySet().toString());
        }

        // Despite the variable name, this holds the gid:sids that have no uuid. All of them are
        // reported together in one message, each followed by a space.
        List<String> invalidUuids = incomingRuleUpdatesGidSidToState.keySet().stream()
            .filter(gidSid -> !gidSidToUuidLookup.containsKey(gidSid))
            .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(invalidUuids)) {
            StringBuilder sb = new StringBuilder();
            invalidUuids.forEach(gidSid -> sb.append("Did not find uuid for gidSid: ").append(gidSid).append(" "));
            throw new ConfigImportFailedException(sb.toString());
        }

        // If two gid:sids map to the same uuid, only one state survives, because the later put
        // replaces the earlier one.
        incomingRuleUpdatesGidSidToState.forEach((gidSid, state) -> {
            IntrusionRuleState state1 = incomingRuleUpdatesUuidToState.put(gidSidToUuidLookup.get(gidSid), state);
        });
        List<IntrusionRuleConfig> incomingRuleConfigs = new ArrayList<>();
        incomingRuleUpdatesUuidToState.forEach((uuid, state) -> incomingRuleConfigs.add(new IntrusionRuleConfig(uuid, state, null)));

        // Batches are cut at every multiple of the batch size, and each batch uses the version
        // returned by the one before. With a size of 100 and 250 configs, there are calls for 100
        // and 100, and then the remainder of 50 is handled below.
        Iterator<IntrusionRuleConfig> iterator = incomingRuleConfigs.iterator();
        String version = sanitizedEntity.getVersion();
        int count = 0;
        List<IntrusionRuleConfig> ruleConfigs = new ArrayList();
        while (iterator.hasNext()) {
            ruleConfigs.add(iterator.next());
            count++;
            if (count % MAX_UPDATE_RULES_BATCH_SIZE == 0) {
                version = validateAndUpdateRules(origIPS, version, ruleConfigs, serviceParam);
                count = 0;
                ruleConfigs = new ArrayList<>();
            }
        }
        // Sends the final partial batch; when the total is an exact multiple of the batch size,
        // count is zero here and no extra call is made.
        if(count != 0) {
            version = validateAndUpdateRules(origIPS, version, ruleConfigs, serviceParam);
        }
        return version;
    }

    /**
     * Validates one batch of rule configs, named by uuid, and applies it to the policy
     * with the repository of the snort version in use.
     * @param policy
     * @param version
     * @param ruleConfigs
     * @param param
     * @return the policy version after the update
     * @throws ConfigImportFailedException
     */
    private String validateAndUpdateRules(IntrusionPolicy policy, String version, List<IntrusionRuleConfig> ruleConfigs, ServiceParam param) throws ConfigImportFailedException {
        //Create ruleUpdate Model
        IntrusionPolicyRuleUpdate ruleUpdate = new IntrusionPolicyRuleUpdate();
        // The model carries the policy uuid and the current version, and an empty group list, so
        // the validator checks only this batch's rule configs.
        ruleUpdate.setUuid(policy.getUuid());
        ruleUpdate.setVersion(version);
        ruleUpdate.setRuleConfigs(ruleConfigs);
        ruleUpdate.setRuleGroupConfigs(Collections.emptyList());
        List<MessageData> validationMsgs = intrusionPolicyValidator.validateRuleConfigsForPolicyUpdate(policy, ruleUpdate, param);
        // any validation message fails the import
        if(CollectionUtils.isNotEmpty(validationMsgs)) {
            StringBuilder sb = new StringBuilder();
            validationMsgs.forEach(t-> sb.append(t.getMessage()));
            throw new ConfigImportFailedException(sb.toString());
        }

        // Snort3 takes the update model, which holds the uuid and version; Snort2 takes the policy
        // and the configs directly. Both run with an internal repository param, and the version of
        // the returned object becomes the input version for the next batch.
        if(snortRepository.isSnort3Enabled()) {
            return intrusionPolicyRepositorySnort3.updateRules(ruleUpdate, RepositoryParam.internal()).getVersion();
        }

        return intrusionPolicyRepositorySnort2.updateRules(policy, ruleConfigs, RepositoryParam.internal()).getVersion();
    }

    /**
     * Collects messages from both the system-defined-policy check and the group config validation
     * before failing, so every problem is reported at once. The update always goes through the
     * Snort3 repository with the caller's param, and the entity version is not changed.
     */
    private void updateRuleGroups(IntrusionPolicy policy, IntrusionPolicyRuleUpdate sanitizedEntity, ServiceParam param) throws ConfigImportFailedException {
        List<IntrusionRuleGroupConfig> configs = sanitizedEntity.getRuleGroupConfigs();
        List<MessageData> validationMessages = new ArrayList<>();
        validationMessages.addAll(intrusionPolicyValidator.validatePolicyIsNotSystemDefined(policy));
        validationMessages.addAll(intrusionPolicyValidator.validateRuleGroupConfigs(configs, param));
        if (CollectionUtils.isNotEmpty(validationMessages)) {
            StringBuilder sb = new StringBuilder();
            validationMessages.forEach(t->sb.append(t.getMessage()));
            throw new ConfigImportFailedException(sb.toString());
        }
        intrusionPolicyRepositorySnort3.updateRuleGroups(policy.getUuid(), configs, param);
    }

    /**
     * Clears the node id, then returns false so that the base importer skips saving the entry.
     */
    private boolean getOut(IntrusionPolicyRuleUpdate sanitizedEntity) {
        sanitizedEntity.setNodeId(null);
        return false;
    }
}
