/*
 * Validates intrusion policy changes by first asking the snort repository whether Snort 3 is
 * enabled. If it is, each entry point hands off to the inherited Snort 3 logic; otherwise the
 * Snort 2 rules here apply. Under Snort 2, a rule configuration update must carry a matching
 * version and name only existing rules. An update may not change the name or description unless it
 * comes from an internal source, and create and delete are refused for any non-internal request.
 * Every check returns a list of message keys, and an empty list means the change passes.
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class IntrusionPolicyValidator extends IntrusionPolicyValidatorSnort3 {
    private static Logger logger = LoggerFactory.getLogger(IntrusionPolicyValidator.class);

    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepo;

    @Override
    public List<MessageData> validateRuleConfigsForPolicyUpdate(IntrusionPolicy entity, IntrusionPolicyRuleUpdate update, ServiceParam param) {
        if (snortRepository.isSnort3Enabled()) {
            return super.validateRuleConfigsForPolicyUpdate(entity, update, param);
        } else {
            List<MessageData> msgs = new ArrayList<>();
            // The version check runs only when at least one side has a version. Both null skips
            // it, an entity version of null with an update version of "3" fails, and equal values
            // pass. Once the entity has a version, a missing update version always fails.
            if (null != entity.getVersion() || null != update.getVersion()) {
                if (null == update.getVersion() || !update.getVersion().equals(entity.getVersion())) {
                    logger.error("Attempting to modify an entity:" + entity.getClass().getSimpleName() + "/" +
                        entity.getUuid() + ", mismatched version");
                    msgs.add(new MessageData("VAL.mismatchedVersion"));
                }
            }
            // Rule configs are checked even after a version mismatch, so one call can return both
            // kinds of message. The cast assumes the service param is a RepositoryParam at
            // runtime.
            msgs.addAll(validateRuleConfigs(entity, update.getRuleConfigs(), (RepositoryParam) param));
            return msgs;
        }
    }

    /**
     * This method validates rule configurations for a particular IPS rule
     * during a sparse update.
     * @param entity: Intrusion Policy entity
     * @param ruleConfigs : List of IPS rule configurations
     * @param param: RepositoryParam
     * @return List of MessageData
     */
    @Override
    public List<MessageData> validateRuleConfigs(IntrusionPolicy entity, List<IntrusionRuleConfig> ruleConfigs,
                                                 RepositoryParam<?> param){
        List<MessageData> validationMsgs = new ArrayList<>();
        if (snortRepository.isSnort3Enabled()) {
            return super.validateRuleConfigs(entity, ruleConfigs, param);
        } else {

            // A null or empty list yields no messages and triggers no repository lookups.
            if(CollectionUtils.isEmpty(ruleConfigs)){
                return validationMsgs;
            }

            // Above five rules, all rule states of the policy are loaded at once instead of one lookup per rule.
            if(ruleConfigs.size() > 5){
                // The map is keyed by rule UUID and is fetched by the SRU policy's node id, so map
                // membership alone decides whether a rule exists; the state values are not
                // inspected here.
                Map<String, IntrusionRuleState> existingRuleStateMap =
                        intrusionPolicyRepo.getAllRuleUuidsAndDefaultStateBySRUPolicyId(entity.getSRUIntrusionPolicy().getNodeId(), param);
                for(IntrusionRuleConfig ruleConfig: ruleConfigs){
                    if(!existingRuleStateMap.containsKey(ruleConfig.getUuid())){
                        logger.error("{} with UUID {} does not exist", IntrusionRule.class.getSimpleName(), ruleConfig.getUuid());
                        // One message is added per missing UUID, so a UUID listed twice yields two
                        // messages.
                        validationMsgs.add(new MessageData("VAL.IntrusionRuleNotFound", ruleConfig.getUuid()));
                    }
                }
            }else{
                for (IntrusionRuleConfig ruleConfig : ruleConfigs) {
                    // With five or fewer configs, each rule is fetched on its own, scoped by both
                    // this policy's node id and its SRU policy's node id; a null result marks the
                    // UUID as missing.
                    IntrusionRule changedRule =
                            intrusionPolicyRepo.getDbSingleRuleWithRelation(entity.getNodeId(), entity.getSRUIntrusionPolicy().getNodeId(), ruleConfig.getUuid(), param);
                    if (changedRule == null) {
                        logger.error("{} with UUID {} does not exist", IntrusionRule.class.getSimpleName(), ruleConfig.getUuid());
                        validationMsgs.add(new MessageData("VAL.IntrusionRuleNotFound", ruleConfig.getUuid()));
                    }
                }
            }
            return validationMsgs;
        }
    }


    /**
     * Under Snort 2, a policy absent from the database fails at once and internal requests skip
     * the remaining check. Any other request may not alter the name or the description.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, IntrusionPolicy updEntity, ValidationContext context)
            throws ValidationException {
        List<MessageData> msgs = new ArrayList<>();
        if (snortRepository.isSnort3Enabled()) {
            return validateUpdateSnort3(action, updEntity, context);
        }

        IntrusionPolicy dbIntrusionPolicy =
                (IntrusionPolicy) context.getObjectByUuidFromDb(IntrusionPolicy.class, updEntity.getUuid(),
                        context.getParam());
        if(dbIntrusionPolicy == null) {
            msgs.add(new MessageData("VAL.entityNotFoundWithName"));
            return msgs;
        }
        if(context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.INTERNAL)) {
            return msgs;
        }
        // StringUtils.equals treats two nulls as equal, so a description left null on both sides
        // passes.
        if(!StringUtils.equals(dbIntrusionPolicy.getName(), updEntity.getName()) ||
                !StringUtils.equals(dbIntrusionPolicy.getDescription(), updEntity.getDescription())) {
            logger.error("Attempting to change either Name or Description of entity:" +
                    dbIntrusionPolicy.getClass().getSimpleName() + "/" +
                    dbIntrusionPolicy.getUuid());
            msgs.add(new MessageData("VAL.IntrusionPolicyNameOrDescriptionChangeNotAllowed"));
        }

        return msgs;
    }

    /**
     * Under Snort 2, a policy can be created only by an internal request; a request from any other
     * source gets a refusal message.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, IntrusionPolicy entity, ValidationContext context) {
        List<MessageData> msgs = new ArrayList<>();
        if (snortRepository.isSnort3Enabled()) {
            return validateCreateSnort3(action, entity, context);
        } else {
            if (!context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.INTERNAL)) {
                msgs.add(new MessageData("VAL.IntrusionPolicySnort2CreateNotAllowed"));
            }
        }
        return msgs;
    }

    /**
     * Deletion follows the same rule as creation: only an internal request may delete a Snort 2
     * policy.
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, IntrusionPolicy entity, ValidationContext context) {
        List<MessageData> msgs = new ArrayList<>();
        if (snortRepository.isSnort3Enabled()) {
            return validateDeleteSnort3(action, entity, context);
        } else {
            if (!context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.INTERNAL)) {
                msgs.add(new MessageData("VAL.IntrusionPolicySnort2DeleteNotAllowed"));
            }
        }
        return msgs;
    }

}
