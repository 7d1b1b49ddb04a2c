/*
 * Validates create, update and delete requests for User entities before they are stored.
 * validateCreate and validateUpdate run their checks in a fixed order and return the first
 * non-empty group of messages, so a request fails on one rule at a time. validateDelete checks
 * whether the user is referred to in a rule before it checks role access. The user's service types
 * choose the checks: MGMT users get the preference, reserved-name and password-change rules,
 * RA_VPN users get the name-length and password-strength rules, and every named user gets the
 * character rules of validateName. The repositories supply the stored user for the duplicate,
 * rename and identity-source checks, and the injected read-only role id limits what a caller with
 * that role may do.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.TrafficUserEntry;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.utils.UserUtils;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class UserValidator extends ConfigEntityValidator<User> {

    private static final String FIELD_NAME = "name";

    /**
     * Names a management user may not take. The match is exact and case-sensitive, so "SYSTEM" is
     * refused but "system" goes on to the later checks.
     */
    private static final List<String> NAMES_FORBIDDEN = ImmutableList.of("SYSTEM");

    @Autowired
    private CommonRules commonRules;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    private static final String IDENTITY_SOURCE_ID_FIELD_NAME = "radiusIdentitySources";

    private static final String USER_ROLE_FIELD_NAME = "userRole";

    private static final String USER_SERVICE_TYPES_FIELD_NAME = "userServiceTypes";

    @Autowired
    private UserRepository userRepository;

    /**
     * Role id read from configuration. A caller whose context role equals it is denied on create,
     * and on update or delete of any user other than themselves.
     */
    @Value("${fdm.authority.userrole.name.read.only}")
    String roleReadOnly;

    @Override
    protected List<MessageData> validateCreate(ActionType action, User entity, ValidationContext context) {
        List<MessageData> constraintViolation = new ArrayList<MessageData>();
        // A read-only caller is refused before any entity check runs, so they never see
        // field-level messages.
        if (roleReadOnly.equals(context.getParam().getUserRoleId())) {
            constraintViolation.add(new MessageData("GENERAL.accessDeniedDueToUserRole"));
            return constraintViolation;
        }
        if (UserUtils.containsUserServiceType(entity, UserServiceType.MGMT)) {
            if (entity.getUserPreferences() == null) {
                constraintViolation.add(new MessageData("VAL.userPreferenceNotFound"));
                return constraintViolation;
            }
            // Only MGMT users are checked against reserved names, so an RA_VPN-only user named
            // "SYSTEM" passes this step.
            if (NAMES_FORBIDDEN.contains(entity.getName())) {
                constraintViolation.add(new MessageData("VAL.invalidObjectName", new String[]{FIELD_NAME, null, ""}));
                return constraintViolation;
            }
        }
        // RA_VPN errors are returned as their own list; constraintViolation is still empty at this
        // point.
        if (UserUtils.containsUserServiceType(entity, UserServiceType.RA_VPN)) {
            List<MessageData> messageData = validateRAVPNObject(entity);
            if (messageData.size() > 0) {
                return messageData;
            }
        }
        // A null name skips the character rules and goes straight to the duplicate lookup with a
        // null name.
        if(entity.getName() != null) {
            constraintViolation = validateName(entity.getName());
            if (constraintViolation.size() > 0) {
                return constraintViolation;
            }
        }
        // The entity's uuid is passed as well. If it is set and equals the stored match's uuid, no
        // duplicate is reported.
        return checkForDuplicateNameAndId(User.class, entity.getName(), entity.getIdentitySourceId(), entity.getUuid(), context);
    }

    /**
     * Checks for an existing user with the same name and identity source.
     * If one exists and a uuid is given (an update), the uuids must match as well.
     */
    private List<MessageData> checkForDuplicateNameAndId(Class<User> entityClass,
                                                           @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML") String entityName,
                                                           String identitySourceId, String entityUuid, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        MessageData violationData = null;

        Object offendingBean = null;
        // Duplicates are scoped by identity source, so the same name under two different identity
        // source ids is allowed.
        User existingEntity = userRepository.getObjectByNameAndIdentitySourceId(User.class, entityName, identitySourceId, context.getParam());
        /** Let's check if we got a duplicate and if we need to check the uuid against itself for an update check. */
        if (null != existingEntity) {
            // Example: a stored user "alice" has uuid U1. A request for "alice" with uuid U1
            // passes, while one with uuid U2 or with no uuid gets VAL.duplicateName.
            if (null != entityUuid && 0 < entityUuid.length()) {
                if (!existingEntity.getUuid().equals(entityUuid)) {
                    violationData = new MessageData("VAL.duplicateName", FIELD_NAME, offendingBean, new String[]{entityName});
                    constraintViolations.add(violationData);
                }
            }
            else {
                violationData = new MessageData("VAL.duplicateName", FIELD_NAME, offendingBean, new String[]{entityName});
                constraintViolations.add(violationData);
            }
        }

        return constraintViolations;
    }

    /**
     * Accepts 4 to 64 characters inclusive: "abc" (3) is rejected, while "abcd" and a 64-character
     * name pass. The caller must pass a non-null name.
     */
    private List<MessageData> validateRAVpnNameLength(String name) {
        List<MessageData> messageData = new ArrayList<>();
        if (name.length() > 64 || name.length() < 4) {
            messageData.add(new MessageData("VAL.invalidRAVPNUsernameLength", new String[]{Integer.toString(4), Integer.toString(64)}));
        }
        return messageData;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, User entity, ValidationContext context) {
        List<MessageData> constraintViolation = new ArrayList<MessageData>();
        // A read-only caller may still update their own record, which is found by the context's
        // user name id equalling the entity uuid.
        if (roleReadOnly.equals(context.getParam().getUserRoleId()) && !context.getParam().getUserNameId().equals(entity.getUuid())) {
            constraintViolation.add(new MessageData("GENERAL.accessDeniedDueToUserRole"));
            return constraintViolation;
        }
        if (UserUtils.containsUserServiceType(entity, UserServiceType.MGMT)) {
            // A masked password counts as not supplied, so a masked value sent back neither starts
            // nor blocks a password change.
            boolean isPasswordSet = entity.getPassword() != null && !entity.getPassword().isMasked();
            boolean isNewPasswordSet = entity.getNewPassword() != null && !entity.getNewPassword().isMasked();

            // A password change needs both the current and the new value. Supplying exactly one is
            // rejected; supplying neither skips the password checks.
            if ((isPasswordSet && !isNewPasswordSet) || (!isPasswordSet && isNewPasswordSet)) {
                constraintViolation.add(new MessageData("VAL.invalidPasswordCombination"));
                return constraintViolation;
            }
            // Compares the encrypted strings as given and rejects a new password identical to the
            // current one.
            if (isPasswordSet && isNewPasswordSet
                    && entity.getPassword().getEncryptedString().equals(entity.getNewPassword().getEncryptedString())) {
                constraintViolation.add(new MessageData("VAL.currentAndNewPasswordCannotBeTheSame"));
                return constraintViolation;
            }

            if (isNewPasswordSet) {
                // Only the new password is checked against the strength rules; the current one is
                // not.
                List<MessageData> messageData = validatePassword(entity.getNewPassword().getEncryptedString());
                if (!messageData.isEmpty()) {
                    return messageData;
                }
            }
            // Checked after the password rules, so a request with both a weak new password and no
            // preferences reports only the password messages.
            if (entity.getUserPreferences() == null) {
                constraintViolation.add(new MessageData("VAL.userPreferenceNotFound"));
                return constraintViolation;
            }
            // A password change is accepted only when the identity source id equals this fixed id.
            // Any other source id, including null, is refused.
            if (isPasswordSet && isNewPasswordSet
                    && !"e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(entity.getIdentitySourceId())) {
                constraintViolation.add(new MessageData("VAL.cannotChangeExternalUserPassword"));
                return constraintViolation;
            }
        }

        // Stored copy of the user, looked up by uuid. If it is null, the rename check is skipped
        // and the identity-source check below accepts any non-empty id in the request.
        User user = configurationEntityRepository.getObjectByUuid(User.class, entity.getUuid(), context.getParam());
        //check if the name is not getting changed for a user during an update.
        if (user != null && user.getName() != null && entity.getName() != null) {
            if (!entity.getName().equals(user.getName())) {
                constraintViolation.add(new MessageData("VAL.cannotChangeNameOfUser"));
                return constraintViolation;
            }
        }

        if (UserUtils.containsUserServiceType(entity, UserServiceType.RA_VPN)) {

            List<MessageData> messageData = validateRAVPNObject(entity);

            if (!messageData.isEmpty()) {
                return messageData;
            }
        }

        if (entity.getName() != null) {
            constraintViolation = validateName(entity.getName());

            if (!constraintViolation.isEmpty()) {
                return constraintViolation;
            }
        }

        boolean isIdentitySourceIdEmptyOrNull = entity == null || (entity.getIdentitySourceId() == null)
                                                    || (entity.getIdentitySourceId().isEmpty());
        boolean isNewIdentitySourceIdEmptyOrNull = user == null || (user.getIdentitySourceId() == null)
                                                    || (user.getIdentitySourceId().isEmpty());

        // The update goes on to the role checks only when the request carries a non-empty identity
        // source id that matches the stored one, or the stored user has none. An empty id in the
        // request, or a different one, gives VAL.cannotChangeIdentitySourceOfUser.
        if (!isIdentitySourceIdEmptyOrNull && (isNewIdentitySourceIdEmptyOrNull
                || entity.getIdentitySourceId().equals(user.getIdentitySourceId()))){
            //Check whether the user role has changed
            boolean isExistingUserRoleNull = user == null || user.getUserRole() == null;
            boolean isNewUserRoleNull = entity == null || entity.getUserRole() == null;

            // For RA_VPN users, only adding a role where none was stored counts as a change.
            // Clearing or altering an existing role is not caught by this flag.
            boolean hasRAVPNUserUserRoleChanged = UserUtils.containsUserServiceType(entity, UserServiceType.RA_VPN) &&
                    isExistingUserRoleNull && !isNewUserRoleNull;
            // For MGMT users the role must stay present and equal, ignoring case. With a stored
            // "ADMIN", a new "admin" passes, while a new null or "USER" is rejected.
            boolean hasMGMTUserUserRoleChanged = UserUtils.containsUserServiceType(entity, UserServiceType.MGMT) &&
                    (isNewUserRoleNull || (!isExistingUserRoleNull &&
                            !(user.getUserRole().equalsIgnoreCase(entity.getUserRole()))));

            if (hasRAVPNUserUserRoleChanged || hasMGMTUserUserRoleChanged) {
                constraintViolation.add(new MessageData("VAL.cannotChangeUserRoleOfUser", USER_ROLE_FIELD_NAME, entity));
                return constraintViolation;
            }
        }
        else {
            constraintViolation.add(new MessageData("VAL.cannotChangeIdentitySourceOfUser", IDENTITY_SOURCE_ID_FIELD_NAME, entity));
            return constraintViolation;
        }
        return null;
    }

    /**
     * Example of the character rule: "admin_1" passes, "a?b" fails on the excluded '?', and "é"
     * fails because it lies outside the printable ASCII range. Spaces are caught earlier by the
     * whitespace check, which has its own message.
     */
    private List<MessageData> validateName(String name) {
        List<MessageData> messageData = new ArrayList<MessageData>();

        //check if name has space
        Pattern spaces = Pattern.compile("\\s+");
        if(spaces.matcher(name).find()) {
            messageData.add(new MessageData("VAL.noSpaceAllowOnName"));
            return messageData;
        }

        //check if name has control or extended ascii characters or a question mark
        Pattern  invalidAsciiChars = Pattern.compile("[^\\x21-\\x3E\\x40-\\x7E]+");
        if(invalidAsciiChars.matcher(name).find()) {
            messageData.add(new MessageData("VAL.invalidAsciiCharacterForLina"));
        }
        return messageData;
    }

    /**
     * Returns at the first non-empty group. A bad name length stops before the password checks;
     * otherwise the result holds either the null-password message or all the password-strength
     * messages.
     */
    private List<MessageData> validateRAVPNObject(User entity) {
        List<MessageData> messageData = new ArrayList<>();
        if (entity.getName() != null) {
            messageData = validateRAVpnNameLength(entity.getName());
            if (messageData.size() > 0) {
                return messageData;
            }
        }
        // An RA_VPN user must carry a password on update as well as on create, since both call
        // this method.
        if (entity.getPassword() == null) {
            messageData.add(new MessageData("VAL.passwordCannotBeNull"));
        }
        else {
            messageData = validatePassword(entity.getPassword().getEncryptedString());
        }
        return messageData;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, User entity, ValidationContext context) {
        List<MessageData> messageData = new ArrayList<MessageData>();
        TrafficEntry trafficEntry = userRepository.getActiveLocalTrafficEntry(entity, context.getParam());
        // Deletion is blocked only when the returned entry is a TrafficUserEntry whose identity
        // source is a LocalIdentitySource. Any other entry type, or a null entry or source, lets
        // the delete go on to the role check.
        boolean localUserInUse = Objects.nonNull(trafficEntry) && TrafficUserEntry.class.isAssignableFrom(trafficEntry.getClass())
                && Objects.nonNull(trafficEntry.getIdentitySource()) && LocalIdentitySource.class.isAssignableFrom(trafficEntry.getIdentitySource().getClass());
        if (localUserInUse) {
            messageData.add(new MessageData("VAL.cannotDeleteReferredLocalUserInRule"));
            return messageData;
        }
        // As on update, a read-only caller may delete only their own record.
        if (roleReadOnly.equals(context.getParam().getUserRoleId()) && !context.getParam().getUserNameId().equals(entity.getUuid())) {
            messageData.add(new MessageData("GENERAL.accessDeniedDueToUserRole"));
        }
        return messageData;
    }

    /**
     * Every rule runs and each failing rule adds its own message, unlike the first-failure style
     * of the callers. Example: "Abcd1234!" passes every rule, while "Aabb12!x" gets only
     * VAL.passwordConsecutive because of "bb".
     */
    private List<MessageData> validatePassword(String password) {

        List<MessageData> messageData = new ArrayList<MessageData>();

        if (password.length() < 8) {
            messageData.add(new MessageData("VAL.passwordTooShort"));
        }
        if (password.length() > 128) {
            messageData.add(new MessageData("VAL.passwordTooLong"));
        }

        // Flags the same letter twice in a row with the same case: "aa" and "BB" match, "aA" does
        // not. Repeated digits and symbols are not checked.
        Pattern consecutive = Pattern.compile("([a-zA-Z])\\1");
        if (consecutive.matcher(password).find()) {
            messageData.add(new MessageData("VAL.passwordConsecutive"));
        }

        Pattern digit = Pattern.compile("[0-9]");
        if (!digit.matcher(password).find()) {
            messageData.add(new MessageData("VAL.passwordNoNumber"));
        }

        Pattern lower = Pattern.compile("[a-z]");
        Pattern upper = Pattern.compile("[A-Z]");
        if (!lower.matcher(password).find() || !upper.matcher(password).find()) {
            messageData.add(new MessageData("VAL.passwordNoUplower"));
        }

        // Any character other than a letter or digit counts as special, including a space, which
        // the ASCII rule below then rejects.
        Pattern special = Pattern.compile("[^a-zA-Z0-9]");
        if (!special.matcher(password).find()) {
            messageData.add(new MessageData("VAL.passwordNoSpecial"));
        }

        //check if password has control or extended ascii characters or a question mark
        Pattern  invalidAsciiChars = Pattern.compile("[^\\x21-\\x3E\\x40-\\x7E]+");
        if(invalidAsciiChars.matcher(password).find()) {
            messageData.add(new MessageData("VAL.invalidAsciiCharacterForLina"));
        }

        return messageData;
    }

    @Override
    protected List<MessageData> validateDependentChange(User entity, ConfigEntity target, String relName, int traversalDepth, ValidationContext context) {
        return null;
    }
}
