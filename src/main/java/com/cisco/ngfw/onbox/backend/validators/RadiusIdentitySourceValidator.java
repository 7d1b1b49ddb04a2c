/*
 * Validates RADIUS identity sources on create and update through validateFields; the two differ
 * only in whether the source's UUID is passed to the duplicate-name check. The name, interface and
 * server secret key rules each add violations to one list. CommonRules is asked about duplicate
 * names only when those three rules found nothing. Dependent changes return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RadiusIdentitySourceValidator extends ConfigEntityValidator<RadiusIdentitySource> {

    @Autowired
    CommonRules commonRules;

    private static Logger logger = LoggerFactory.getLogger(RadiusIdentitySourceValidator.class);
    private static final String SERVER_SECRET_KEY = "serverSecretKey";

    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               RadiusIdentitySource entity, ValidationContext context) {
        List<MessageData> constraintViolations = validateFields(action, entity, context, false);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action,
                                               RadiusIdentitySource entity, ValidationContext context) {
        List<MessageData> constraintViolations = validateFields(action, entity, context, true);
        return constraintViolations;
    }

    protected List<MessageData> validateFields(ActionType action,
                                               RadiusIdentitySource entity, ValidationContext context, boolean isValidateUpdate) {
        List<MessageData> constraintViolations = new ArrayList<>();

        validateName(entity, entity.getName(), constraintViolations);

        validateInterface(entity, entity.getInterfaceObj(), constraintViolations);

        validateSecretKey(entity, entity.getServerSecretKey(), constraintViolations, context);

        // Because of this guard, a request with both a bad key and a duplicate name reports only
        // the key problem; the duplicate shows up once the other fields pass.
        if (constraintViolations.isEmpty())
            constraintViolations.addAll(commonRules.checkForDuplicateName(RadiusIdentitySource.class,
                    entity.getName(), isValidateUpdate ? entity.getUuid() : "", context));

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(RadiusIdentitySource entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }

    private void validateName(RadiusIdentitySource entity,
                              String name, List<MessageData> constraintViolations) {

        // Only "LocalIdentitySource", in any case, is reserved here. Unlike the group validator,
        // "LOCAL" is accepted, and this message is built without a field name.
        if ("LocalIdentitySource".equalsIgnoreCase(name)) {
            logger.error("Radius identity source name cannot contain any reserved key words");
            MessageData violationData = new MessageData("VAL.nameUseAAAReservedKeyWord",
                    entity, new String[] {name});
            constraintViolations.add(violationData);
        }
    }

    private void validateInterface(RadiusIdentitySource entity,
                                   InterfaceBase interfaceObj, List<MessageData> constraintViolations) {
        // An interface is needed only when routing is not used to pick one; with routing on, a
        // null interface passes.
        if (!entity.isUseRoutingToSelectInterface() && interfaceObj == null) {
            logger.error("Interface needs to be specified, if not using routing for selecting interface.");
            MessageData violationData = new MessageData("AAA.interfaceNeedsToBeSpecified",
                    entity, new String[] {entity.getName()});
            constraintViolations.add(violationData);
        }
    }

    private void validateSecretKey(RadiusIdentitySource entity, EncryptedString serverSecretKey,
                                   List<MessageData> constraintViolations, ValidationContext context) {
        // A key that is null or masked is not checked; only a key that is present and not masked
        // goes through the rules below.
        if (serverSecretKey != null && !serverSecretKey.isMasked()) {
            // The pattern must match the whole key, so a single disallowed character such as a
            // space fails it. The pattern is compiled again on every call.
            Pattern pattern = Pattern.compile("[A-Za-z0-9$&\\\\-_.+@!]+");
            String key = serverSecretKey.toString();
            // During import the key string is first run through EncryptionUtil.decrypt, so both
            // rules apply to the value it returns rather than the stored text.
            if (ActionType.IMPORT.equals(context.getAction())) {
                key = EncryptionUtil.decrypt(key);
            }

            // The limit is 64 characters: 64 passes and 65 fails. The length and character checks
            // are independent, so a 70-character key containing a space adds two violations.
            if (key.length() > 64) {
                logger.error("Secret server key length limit exceeded");
                MessageData violationData = new MessageData("VAL.invalidServerSecretKeyLength",
                                     SERVER_SECRET_KEY, entity);
                constraintViolations.add(violationData);
            }

            if (!pattern.matcher(key).matches()) {
                logger.error("Server secret key cannot contain spaces or invalid characters");
                MessageData violationData = new MessageData("VAL.invalidServerSecretKey",
                                     SERVER_SECRET_KEY, entity);
                constraintViolations.add(violationData);
            }
        }
    }
}
