/*
 * Validates the authentication token only on create requests whose action is TOKEN_ENROLL_CDO. The
 * token must be non-null, exactly 32 characters long, and made only of hexadecimal digits. The
 * first failing check returns a one-element violation list. When all checks pass, or for any other
 * action, create returns null. Update and delete perform no checks and also return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.cloudmanagement.CloudActionType;
import com.cisco.ngfw.onbox.models.cloudmanagement.CloudManagement;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CloudManagementValidator extends ManagementEntityValidator<CloudManagement> {

    private static final Logger logger = LoggerFactory.getLogger(CloudManagementValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, CloudManagement entity,
            ManagementEntityValidationContext context) {
        // Any other action skips the token checks and falls through to the null return.
        if (entity.getAction() == CloudActionType.TOKEN_ENROLL_CDO) {
            if (entity.getAuthToken() == null) {
                logger.error("User provides null authentication token for registration action.");
                final ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>(1);
                MessageData messageData = new MessageData("VAL.nullAuthToken", new String[] {});
                constraintViolations.add(messageData);
                return constraintViolations;
            } else {
                // Length is checked before content, so a 31-character token reports
                // authTokenNotEqual32 even if it also holds invalid characters.
                if (entity.getAuthToken().length() != 32) {
                    logger.error("User provides authentication token, which is not 32 char long.");
                    final ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>(1);
                    MessageData messageData = new MessageData("VAL.authTokenNotEqual32", new String[] {});
                    constraintViolations.add(messageData);
                    return constraintViolations;

                } else if (entity.getAuthToken().length() == 32) {
                    logger.info("User provides authentication token with 32 char long.");
                    // The pattern matches any character outside 0-9, a-f and A-F. For example, a
                    // 'g' or '-' anywhere in the token makes find() succeed and the token fail,
                    // while 32 hex digits pass.
                    Pattern pattern = Pattern.compile("[^A-Fa-f0-9]");
                    Matcher matcher = pattern.matcher(entity.getAuthToken());
                    if (matcher.find()) {
                        logger.error(
                                "Authentication token contains invalid characters, only alphanumeric characters are supported.");
                        final ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>(1);
                        MessageData messageData = new MessageData("VAL.authTokenContainSpecialChar",
                                new String[] {});
                        constraintViolations.add(messageData);
                        return constraintViolations;
                    }
                }
            }
        }
        // Null, not an empty list, means the create request passed.
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, CloudManagement entity,
            ManagementEntityValidationContext context) {
        // Edits to this entity are not constrained here.
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, CloudManagement entity,
            ManagementEntityValidationContext context) {
        return null;
    }

}
