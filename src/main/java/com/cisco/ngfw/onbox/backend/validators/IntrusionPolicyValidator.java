/*
 * Validates intrusion policy requests for the engine that is not Snort 3. Each overridden method
 * first asks snortRepository.isSnort3Enabled() and, when true, hands the call to the parent's
 * Snort 3 logic. Otherwise a policy update must carry the same version as the stored entity and
 * may only reference rules that already exist under the policy's SRU intrusion policy.
 * Non-internal requests may not create or delete policies, nor change a stored policy's name or
 * description. Problems are collected as MessageData in a list, and an empty list means no
 * violation was found.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class IntrusionPolicyValidator extends IntrusionPolicyValidatorSnort3 {
    private static Logger logger = LoggerFactory.getLogger(IntrusionPolicyValidator.class);

    /**
     * Serves both rule lookups in validateRuleConfigs: the bulk map load and the per-rule fetch.
     */
    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepo;

    @Override
    public List<MessageData> validateRuleConfigsForPolicyUpdate(IntrusionPolicy entity,
            IntrusionPolicyRuleUpdate update, ServiceParam param) {
        // The Snort 3 branch returns the parent's result unchanged, so the version and rule checks
        // below run only when snortRepository.isSnort3Enabled() is false.
        if (snortRepository.isSnort3Enabled())
            return super.validateRuleConfigsForPolicyUpdate(entity, update, param);
        
        final List<MessageData> msgs = new ArrayList<>();
        // A null version is accepted only when both the entity and the update have none
        if ((null != entity.getVersion() || null != update.getVersion())
                && (null == update.getVersion() || !update.getVersion().equals(entity.getVersion()))) {
            // Traced: entity 3 with update null, entity null with update 3, and 3 against 4 all
            // reach here; 3 against 3 and null against null do not.
            logger.error("Attempting to modify an entity:" + entity.getClass().getSimpleName() + "/" + entity.getUuid()
                    + ", mismatched version");
            msgs.add(new MessageData("VAL.mismatchedVersion", new String[] {}));
        }

        // Rule existence is checked even after a version mismatch, so the caller receives both
        // kinds of message in one list.
        msgs.addAll(validateRuleConfigs(entity, update.getRuleConfigs(), (RepositoryParam) param));

        return msgs;
    }

    @Override
    public List<MessageData> validateRuleConfigs(IntrusionPolicy entity, List<IntrusionRuleConfig> ruleConfigs,
            RepositoryParam<?> param) {
        List<MessageData> validationMsgs = new ArrayList<>();
        if (snortRepository.isSnort3Enabled())
            return super.validateRuleConfigs(entity, ruleConfigs, param);

        // A null or empty rule list returns the empty list before any repository call.
        if (CollectionUtils.isEmpty(ruleConfigs)) {
            return validationMsgs;
        }

        // Choose the lookup strategy based on the number of rules:
        // many rules load the whole rule mapping once, few rules are looked up one by one
        if (ruleConfigs.size() > 5) {
            // All Rules with its ID, default state
            Map<String, IntrusionRuleState> existingRuleStateMap = intrusionPolicyRepo
                    .getAllRuleUuidsAndDefaultStateBySRUPolicyId(entity.getSRUIntrusionPolicy().getNodeId(), param);

            // Bulk path example: seven configs cost one map load and seven key lookups instead of
            // seven database fetches. Each UUID missing from the map adds its own
            // VAL.IntrusionRuleNotFound message carrying that UUID.
            for (IntrusionRuleConfig ruleConfig : ruleConfigs) {
                // If rule doesn't exists on DB, We need to give validation Msg
                if (!existingRuleStateMap.containsKey(ruleConfig.getUuid())) {
                    logger.error("{} with UUID {} does not exist", IntrusionRule.class.getSimpleName(),
                            ruleConfig.getUuid());
                    validationMsgs.add(new MessageData("VAL.IntrusionRuleNotFound", new String[] { ruleConfig.getUuid() }));
                }
            }
        } else {
            // Get the Rule information from DB, a non-null Rule means it exists
            for (IntrusionRuleConfig ruleConfig : ruleConfigs) {
                // Per-rule path, taken with five or fewer configs: each UUID is fetched on its
                // own, scoped by both the policy's own node id and its SRU policy's node id,
                // whereas the bulk path keys only on the SRU policy's node id.
                IntrusionRule changedRule = intrusionPolicyRepo.getDbSingleRuleWithRelation(entity.getNodeId(),
                        entity.getSRUIntrusionPolicy().getNodeId(), ruleConfig.getUuid(), param);
                if (changedRule == null) {
                    logger.error("{} with UUID {} does not exist", IntrusionRule.class.getSimpleName(),
                            ruleConfig.getUuid());
                    validationMsgs.add(new MessageData("VAL.IntrusionRuleNotFound", new String[] { ruleConfig.getUuid() }));
                }
            }
        }        
        return validationMsgs;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, IntrusionPolicy updEntity, ValidationContext context)
            throws ValidationException {
        if (snortRepository.isSnort3Enabled())
            return validateUpdateSnort3(action, updEntity, context);

        List<MessageData> msgs = new ArrayList<>();
        // Loads the stored policy by the incoming UUID; a missing policy ends validation at once
        // with a single message, since the later comparisons need the stored copy.
        IntrusionPolicy dbIntrusionPolicy = context.getObjectByUuidFromDb(IntrusionPolicy.class,
            	updEntity.getUuid(),  context.getParam());
        if (dbIntrusionPolicy == null) {
            msgs.add(new MessageData("VAL.entityNotFoundWithName", new String[] {}));
            return msgs;
        }

        // Internal requests pass once the policy exists; the name and description lock below
        // applies only to other request sources.
        if(context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.INTERNAL)) {
            return msgs; //no more validations needed
        }

        // StringUtils.equals is null-safe: two null descriptions count as equal, while null
        // against an empty string does not.
        if (!StringUtils.equals(dbIntrusionPolicy.getName(), updEntity.getName())
                || !StringUtils.equals(dbIntrusionPolicy.getDescription(), updEntity.getDescription())) {
            logger.error("Attempting to change either Name or Description of entity:" + dbIntrusionPolicy.getClass().getSimpleName()
                    + "/" + dbIntrusionPolicy.getUuid());
            msgs.add(new MessageData("VAL.IntrusionPolicyNameOrDescriptionChangeNotAllowed", new String[] {}));
        }

        return msgs;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, IntrusionPolicy entity, ValidationContext context) {
        if (snortRepository.isSnort3Enabled())
            return validateCreateSnort3(action, entity, context);

        List<MessageData> msgs = new ArrayList<>();
        // On this path only internal requests may create a policy; any other source gets one
        // rejection message.
        if (!context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.INTERNAL)) {
            msgs.add(new MessageData("VAL.IntrusionPolicySnort2CreateNotAllowed", new String[] {}));
        }
        return msgs;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, IntrusionPolicy entity, ValidationContext context) {
        if (snortRepository.isSnort3Enabled())
        	return validateDeleteSnort3(action, entity, context);
        
        List<MessageData> msgs = new ArrayList<>();
        // Deletion follows the same rule as creation: only internal requests pass.
        if (!context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.INTERNAL)) {
            msgs.add(new MessageData("VAL.IntrusionPolicySnort2DeleteNotAllowed", new String[] {}));
        }
        return msgs;
    }
}
