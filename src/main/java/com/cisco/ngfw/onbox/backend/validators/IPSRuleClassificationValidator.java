/*
 * Keeps IPS rule classification ordinals consistent. Creation is refused when a stored
 * classification already has the same ordinal, and an update may not change the ordinal of the
 * stored object with the same UUID. Lookups go to the repository using the validation context's
 * parameter cast to RepositoryParam, so that parameter must be one. Dependent changes are not
 * checked.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IPSRuleClassification;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * IPS Rule Classification Validator
 */
@Component
public class IPSRuleClassificationValidator extends ConfigEntityValidator<IPSRuleClassification> {

    private static Logger logger = LoggerFactory.getLogger(IPSRuleClassificationValidator.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    protected List<MessageData> validateCreate(ActionType action, IPSRuleClassification entity, ValidationContext ctx) {
        RepositoryParam param = (RepositoryParam) ctx.getParam();
        List<MessageData> violations = new ArrayList<>();
        checkForDuplicateOrdinal(entity, violations, param);

        return violations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, IPSRuleClassification entity, ValidationContext ctx) {
        RepositoryParam param = (RepositoryParam) ctx.getParam();
        List<MessageData> violations = new ArrayList<>();
        checkForOrdinalMismatch(entity, violations, param);

        return violations;
    }

    @Override
    protected List<MessageData> validateDependentChange(IPSRuleClassification entity, ConfigEntity target,
                                                       String relName, int traversalDepth, ValidationContext ctx) {

        return null;
    }

    private void checkForDuplicateOrdinal(IPSRuleClassification entity, List<MessageData> violations, RepositoryParam param) {
        Collection<IPSRuleClassification> entities = configurationEntityRepository.getAll(IPSRuleClassification.class, param).getEntities();
        // Every stored classification is compared. If several share the new ordinal, each match
        // adds its own message and log line. Stored ordinals must be non-null, as equals is called
        // on them.
        for(IPSRuleClassification ruleClass: entities) {
            if(ruleClass.getOrdinal().equals(entity.getOrdinal())) {
                logger.error("Duplicate IPSRuleClassification ordinal " + entity.getOrdinal());
                violations.add(new MessageData("VAL.duplicateOrdinal", new String[0]));
            }
        }
    }

    private void checkForOrdinalMismatch(IPSRuleClassification entity, List<MessageData> violations, RepositoryParam param) {
        // The stored object must exist for this UUID, because the result is dereferenced below.
        // For example, stored ordinal 5 with submitted 6 adds VAL.mismatchedOrdinal, while
        // submitted 5 passes.
        IPSRuleClassification ruleClass = configurationEntityRepository.getObjectByUuid(IPSRuleClassification.class, entity.getUuid(), param);
        if(!(ruleClass.getOrdinal().equals(entity.getOrdinal()))) {
            violations.add(new MessageData("VAL.mismatchedOrdinal", new String[0]));
        }
    }

}
