/*
 * Validates SNMP users on create and update: name uniqueness, no spaces in the name, and
 * security-level rules for the authentication and encryption fields. The security level decides
 * which fields must be present and which must be absent, using two switches that fall through from
 * the stricter level to the weaker one. Update first confirms that a user with the incoming name
 * exists and runs the full checks only then. Every violation is appended to one list, so a single
 * request can report several field problems together.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.snmp.SNMPSecurityLevel;
import com.cisco.ngfw.onbox.models.snmp.SNMPUser;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SNMPUserValidator extends ConfigEntityValidator<SNMPUser> {
    private static final String AUTHENTICATION_ALGORITHM_LOCATION = "snmpuser.authenticationAlgorithm";
    private static final String AUTHENTICATION_PASSWORD_LOCATION = "snmpuser.authenticationPassword";
    private static final String ENCRYPTION_ALGORITHM_LOCATION = "snmpuser.encryptionAlgorithm";
    private static final String ENCRYPTION_PASSWORD_LOCATION = "snmpuser.encryptionPassword";
    private static final String FIELD_NAME = "name";
    private final CommonRules commonRules;

    private static final Logger LOGGER = LoggerFactory.getLogger(SNMPUserValidator.class);

    @Autowired
    public SNMPUserValidator(final CommonRules commonRules) {
        this.commonRules = commonRules;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, SNMPUser entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        validate(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, SNMPUser entity, ValidationContext context) {
        List<MessageData> validateUserMessages = new ArrayList<>();
        List<MessageData> invalidUserNameCheck = new ArrayList<>();
        ContextParam contextParam =
                new ContextParam().userName(context.getParam().getUserName())
                        .numRefLevels(0).includeCurrent(false);
        Collection<SNMPUser> existingEntities = context.getObjectsByName(SNMPUser.class, entity.getName(),
                contextParam);
        if (existingEntities.isEmpty()) {
            LOGGER.info("Existing entries is empty");
            invalidUserNameCheck.add(new MessageData("VAL.invalidObjectName", new String[] {FIELD_NAME, null, ""}));
        } 
        // Only logs the matched names; the result does not depend on this loop.
        for(SNMPUser existingEntity : existingEntities) {
            LOGGER.info(existingEntity.getName());
        }
        if (invalidUserNameCheck.isEmpty()) {
            validate(entity, validateUserMessages, context);
        } else {
            validateUserMessages.add(new MessageData("VAL.invalidObjectName", new String[] {FIELD_NAME, null, ""}));
        }
        return validateUserMessages;
    }

    @Override
    protected List<MessageData> validateDependentChange(SNMPUser entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        // Returns null rather than an empty list for dependent changes.
        return null;
    }

    private void validate(SNMPUser snmpUser, List<MessageData> constraintViolations, ValidationContext context) {
        constraintViolations.addAll(
                commonRules.checkForDuplicateName(SNMPUser.class, snmpUser.getName(), snmpUser.getUuid(), context));
        if (snmpUser.getName().contains(" ")) {
            constraintViolations.add(new MessageData("VAL.snmpUserNameCannotContainSpaces", FIELD_NAME, snmpUser));
        }
        
        // Runs even when the name checks above already failed, so name and field messages are
        // reported together.
        validateSecurityLevelFields(snmpUser, constraintViolations);
    }

    private void validateSecurityLevelFields(SNMPUser snmpUser, List<MessageData> constraintViolations) {
        SNMPSecurityLevel securityLevel = snmpUser.getSecurityLevel();
        // Required-field checks run before the forbidden-field checks; both read the same security
        // level and add to the same list.
        validateSecurityLevelFieldsNotNull(snmpUser, constraintViolations, securityLevel);
        validateUnusedFieldsAreNull(snmpUser, constraintViolations, securityLevel);
    }

    private void validateSecurityLevelFieldsNotNull(SNMPUser snmpUser, List<MessageData> constraintViolations,
            SNMPSecurityLevel securityLevel) {
        // PRIV needs both the encryption and the authentication fields, AUTH needs only the
        // authentication fields, and NOAUTH needs neither of them.
        switch(securityLevel) {
            case PRIV:
                validateFieldIsNotNull(snmpUser, snmpUser.getEncryptionPassword(), "VAL.snmpInvalidEncryptionPassword",
                        ENCRYPTION_PASSWORD_LOCATION, constraintViolations);
                validateFieldIsNotNull(snmpUser, snmpUser.getEncryptionAlgorithm(),
                        "VAL.snmpInvalidEncryptionAlgorithm", ENCRYPTION_ALGORITHM_LOCATION, constraintViolations);
                // Length bounds 8 and 257 are inclusive: 7 characters fails, 8 and 257 pass, 258
                // fails.
                validatePasswordField(snmpUser, snmpUser.getEncryptionPassword(), 8,
                        257, "VAL.snmpInvalidEncryptionPassword",
                        ENCRYPTION_PASSWORD_LOCATION, constraintViolations);
                // fall through
            case AUTH:
                validateFieldIsNotNull(snmpUser, snmpUser.getAuthenticationAlgorithm(),
                        "VAL.snmpNullAuthenticationAlgorithm", AUTHENTICATION_ALGORITHM_LOCATION, constraintViolations);
                validateFieldIsNotNull(snmpUser, snmpUser.getAuthenticationPassword(),
                        "VAL.snmpNullAuthenticationPassword", AUTHENTICATION_PASSWORD_LOCATION, constraintViolations);
                // A length or space problem in the authentication password is reported under the
                // same key that is used when it is null.
                validatePasswordField(snmpUser, snmpUser.getAuthenticationPassword(), 8,
                        257, "VAL.snmpNullAuthenticationPassword",
                        AUTHENTICATION_PASSWORD_LOCATION, constraintViolations);
                break;
            default:
                break;
        }
    }
    
    private void validatePasswordField(SNMPUser entity, String secret, int minLength, int maxLength, String messageTemplate, String location, List<MessageData>constraintViolations) {
        // A null secret is skipped here because the not-null check has already reported it; the
        // length and space checks are separate, so "abc d" yields both a length message and a
        // spaces message.
        if (Objects.nonNull(secret)) {
            int secretLength = secret.length();
            if (secretLength < minLength || secretLength > maxLength) {
                constraintViolations.add(new MessageData(messageTemplate, location, entity));
            }
            if (secret.contains(" ")) {
                constraintViolations.add(new MessageData("VAL.snmpUserPasswordsCannotContainSpaces", location, entity));
            }
        }
    }
    

    private void validateUnusedFieldsAreNull(SNMPUser snmpUser, List<MessageData> constraintViolations,
            SNMPSecurityLevel securityLevel) {
        // Mirror of the required-field switch: NOAUTH must leave the authentication and encryption
        // fields empty, AUTH must leave only the encryption fields empty, and PRIV forbids
        // nothing.
        switch (securityLevel) {
            case NOAUTH:
                validateFieldIsNull(snmpUser, snmpUser.getAuthenticationAlgorithm(),
                        "VAL.snmpAuthAlgorithmShouldBeNull", AUTHENTICATION_ALGORITHM_LOCATION, constraintViolations);
                validateFieldIsNull(snmpUser, snmpUser.getAuthenticationPassword(),
                        "VAL.snmpAuthPasswordShouldBeNull", AUTHENTICATION_PASSWORD_LOCATION, constraintViolations);
                // fall through to AUTH
            case AUTH:
                validateFieldIsNull(snmpUser, snmpUser.getEncryptionAlgorithm(), "VAL.snmpEncryptAlgorithmShouldBeNull",
                        ENCRYPTION_ALGORITHM_LOCATION, constraintViolations);
                validateFieldIsNull(snmpUser, snmpUser.getEncryptionPassword(), "VAL.snmpEncryptPasswordShouldBeNull",
                        ENCRYPTION_PASSWORD_LOCATION, constraintViolations);
                break;
            default:
                break;
        }
    }

    private void validateFieldIsNotNull(SNMPUser snmpUser, Object value, String messageTemplateName, String location,
            List<MessageData> constraintViolations) {
        if (Objects.isNull(value)) {
            constraintViolations.add(new MessageData(messageTemplateName, location, snmpUser));
        }
    }

    private void validateFieldIsNull(SNMPUser snmpUser, Object value, String messageTemplateName, String location,
            List<MessageData> constraintViolations) {
        // Any non-null value is a violation, including an empty string, since only presence is
        // tested.
        if (Objects.nonNull(value)) {
            constraintViolations.add(new MessageData(messageTemplateName, location, snmpUser));
        }
    }
}
