/*
 * Business-rule validation for Secret entities. Create and update both check name uniqueness
 * through CommonRules and collect the password rules into a list of MessageData. Create also
 * rejects a password equal to the masking string. No checks are made when a related entity
 * changes.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecretValidator extends ConfigEntityValidator<Secret> {
    private static final Logger LOGGER = Logger.getLogger(SecretValidator.class);
    private CommonRules commonRules;

    @Autowired
    public SecretValidator(CommonRules commonRules) {
        this.commonRules = commonRules;
    }

    /**
     * Both create and update apply these rules to the password string in the request. Each failure
     * adds the same "VAL.invalidSecret" message.
     */
    private void validateConstraints(Secret entity, List<MessageData> violations) {
        if (entity.getPassword().getEncryptedString().contains("?")) {
            LOGGER.error("Password contains the special character ? that cannot be deployed to LINA");
            violations.add(new MessageData("VAL.invalidSecret"));
        }

        // This is a full match on a digit alone or a digit, whitespace, then any non-spaces. "7",
        // "7 " and "7 abc" are rejected, but "7abc" is accepted.
        if (entity.getPassword().getEncryptedString().matches("^(\\d|\\d\\s+\\S*)")) {
            LOGGER.error("Password can not be a single digit or start with a digit " +
                    "followed by space");
            violations.add(new MessageData("VAL.invalidSecret"));
        }
    }
    @Override
    protected List<MessageData> validateCreate(ActionType action, Secret entity, ValidationContext context) {
        // No UUID is passed because the new entity has no stored record yet.
        List<MessageData> violations = new ArrayList<>(commonRules.checkForDuplicateName(Secret.class, entity.getName(), null, context));
        // A masked password on edit means "keep the stored value", so a new secret cannot use the
        // masking string as its real password.
        if (entity.getPassword().isMasked()) {
            LOGGER.error("Password is set same as the masking string");
            violations.add(new MessageData("VAL.invalidSecret"));
        }

        validateConstraints(entity, violations);
        return violations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, Secret entity, ValidationContext context) {
        // Unlike create, this passes the entity's own UUID to the duplicate-name check.
        List<MessageData> violations = new ArrayList<>(commonRules.checkForDuplicateName(Secret.class, entity.getName(), entity.getUuid(), context));
        validateConstraints(entity, violations);
        return violations;
    }

    @Override
    protected List<MessageData> validateDependentChange(Secret entity,
                                                        ConfigEntity target,
                                                        String relName,
                                                        int traversalDepth,
                                                        ValidationContext context) {
        // Returns null, so no checks run for changes in related entities.
        return null;
    }
}
