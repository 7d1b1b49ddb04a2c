/*
 * Validates user entities on create, update and delete, returning a list of message keys where an
 * empty list means the change passes. validateCreate, validateUpdate and validateDelete run their
 * checks in a fixed order and return at the first check that fails, so a caller sees one kind of
 * error at a time. Users with the MGMT service type get preference, forbidden-name and
 * password-change checks. Users with the RA_VPN type get username-length and password-strength
 * checks through validateRAVPNObject, which reuses validatePassword. Name format is checked by
 * validateName, duplicate names through the user repository, and the read-only role gate compares
 * the request's role id with a value injected from a property.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.TrafficUserEntry;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.UserUtils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring builds the instance through the constructor and fills roleReadOnly through the property
 * setter; every validate method calls roleReadOnly.equals, so that setter must have run first.
 */
@Component
public class UserValidator extends ConfigEntityValidator<User> {

    private static final String FIELD_NAME = "name";

    /**
     * The match is exact and case-sensitive, so "SYSTEM" is refused while "system" only goes on to
     * validateName; only validateCreate consults this list, and only for MGMT users.
     */
    private static final List<String> NAMES_FORBIDDEN = ImmutableList.of("SYSTEM");

    /**
     * Field label attached to the identity-source error raised in validateUpdate.
     */
    private static final String IDENTITY_SOURCE_ID_FIELD_NAME = "radiusIdentitySources";

    private static final String USER_ROLE_FIELD_NAME = "userRole";

    /**
     * Role id that marks a read-only requester; it is compared with
     * RepositoryParam.getUserRoleId() of each request.
     */
    String roleReadOnly;

    @Value("${fdm.authority.userrole.name.read.only}")
    public  void setRoleReadOnly(String userRoleNameReadOnly) {
        this.roleReadOnly = userRoleNameReadOnly;
    }
    /**
     * The constructor assigns this too; it is used only in validateUpdate to load the stored user
     * by uuid.
     */
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Used for the duplicate-name lookup and for the in-use check on delete.
     */
    private UserRepository userRepository;

    @Autowired
    public UserValidator(ConfigurationEntityRepository configurationEntityRepository, UserRepository userRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.userRepository = userRepository;
    }

    @Override
    protected List<MessageData> validateCreate(final ActionType action, final User entity, ValidationContext context) {

        List<MessageData> constraintViolation = new ArrayList<>();
        // A read-only requester may create nothing, so this runs before any entity check; calling
        // equals on roleReadOnly means a null role id in the request simply does not match.
        if (roleReadOnly.equals((context.getParam().getUserRoleId()))) {
            constraintViolation.add(new MessageData("GENERAL.accessDeniedDueToUserRole"));
            return constraintViolation;
        }
        if (UserUtils.containsUserServiceType(entity, UserServiceType.MGMT)) {

            if (entity.getUserPreferences() == null) {
                constraintViolation.add(new MessageData("VAL.userPreferenceNotFound"));
                return constraintViolation;
            }
            if (NAMES_FORBIDDEN.contains(entity.getName())) {
                constraintViolation.add(new MessageData("VAL.invalidObjectName", new String[]{FIELD_NAME, null, ""}));
                return constraintViolation;
            }
        }
        // A user holding both MGMT and RA_VPN types passes through both blocks.
        if (UserUtils.containsUserServiceType(entity, UserServiceType.RA_VPN)) {
            List<MessageData> messageData = validateRAVPNObject(entity, context);
            if (messageData.size() > 0) {
                return messageData;
            }
        }
        // A null name skips the format checks, but the duplicate lookup below still runs with that
        // null name.
        if (entity.getName() != null) {
            constraintViolation = validateName(entity.getName());
            if (constraintViolation.size() > 0) {
                return constraintViolation;
            }
        }
        return checkForDuplicateNameAndId(User.class, entity.getName(), entity.getIdentitySourceId(), entity.getUuid(), context);
    }

    private List<MessageData> checkForDuplicateNameAndId(
            Class<User> userClass,
            @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML") String name,
            String localIdentitySourceUuid,
            String entityUuid,
            ValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<>(1);
        Object offendingBean = null;
        // The lookup is scoped to the identity source, so the same name under another identity
        // source is not a duplicate. Example: a stored "alice" with uuid A gives no error for an
        // entity with uuid A, an error for uuid B, and an error for a null or empty uuid, which is
        // the create case.
        User existingEntity = userRepository.getObjectByNameAndIdentitySourceId(name, localIdentitySourceUuid, context.getParam());
        if (null != existingEntity) {
            if (null != entityUuid && 0 < entityUuid.length()) {
                if (!existingEntity.getUuid().equals(entityUuid)) {
                    final MessageData violationData = new MessageData("VAL.duplicateName", FIELD_NAME, offendingBean, name);
                    constraintViolations.add(violationData);
                }
            } else {
                final MessageData violationData = new MessageData("VAL.duplicateName", FIELD_NAME, offendingBean, name);
                constraintViolations.add(violationData);
            }
        }
        return constraintViolations;
    }

    /**
     * This API will validate local users for length for RA VPN information
     *
     * @param name user name to validate
     */
    private List<MessageData> validateRAVpnNameLength(String name) {
        List<MessageData> messageData = new ArrayList<>();

        // Both bounds are inclusive: a 3-character name fails, while 4 and 64 characters pass; the
        // message carries 4 and 64 as its parameters.
        if (name.length() > 64 || name.length() < 4) {
            messageData.add(new MessageData("VAL.invalidRAVPNUsernameLength",
                    new String[]{Integer.toString(4),
                    Integer.toString(64)}));
        }
        return messageData;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, User entity, ValidationContext context) {

        List<MessageData> constraintViolation = new ArrayList<>();
        // On update a read-only requester may change only its own record, meaning the request's
        // user name id must equal the entity uuid.
        if (roleReadOnly.equals(context.getParam().getUserRoleId())) {
            if (!context.getParam().getUserNameId().equals(entity.getUuid())) {
                constraintViolation.add(new MessageData("GENERAL.accessDeniedDueToUserRole"));
                return constraintViolation;
            }
        }
        if (UserUtils.containsUserServiceType(entity, UserServiceType.MGMT)) {
            // A masked value counts as not supplied, so a password echoed back in masked form does
            // not trigger a password change.
            boolean isPasswordSet = entity.getPassword() != null && !entity.getPassword().isMasked();
            boolean isNewPasswordSet = entity.getNewPassword() != null && !entity.getNewPassword().isMasked();

            // Exactly one of the current and new passwords supplied is an error; for example a new
            // password with no current password fails here.
            if ((isPasswordSet && !isNewPasswordSet) || (!isPasswordSet && isNewPasswordSet)) {
                constraintViolation.add(new MessageData("VAL.invalidPasswordCombination"));
                return constraintViolation;
            }

            // The comparison uses the strings returned by getEncryptedString, and it applies only
            // when both values are supplied.
            if (isPasswordSet && isNewPasswordSet
                    && entity.getPassword().getEncryptedString().equals(entity.getNewPassword().getEncryptedString())) {
                constraintViolation.add(new MessageData("VAL.currentAndNewPasswordCannotBeTheSame"));
                return constraintViolation;
            }

            if (isNewPasswordSet) {
                // false means the ASCII range check for RA VPN passwords is not applied to
                // management passwords.
                List<MessageData> messageData = validatePassword(false, entity.getNewPassword().getEncryptedString());
                if (!messageData.isEmpty()) {
                    return messageData;
                }
            }

            if (entity.getUserPreferences() == null) {
                constraintViolation.add(new MessageData("VAL.userPreferenceNotFound"));
                return constraintViolation;
            }

            // A password change with both values present is allowed only when the identity source
            // id equals this fixed id. Any other source is rejected; a missing one is answered by
            // the identity source check below.
            if (isPasswordSet && isNewPasswordSet && entity.getIdentitySourceId() != null
                    && !entity.getIdentitySourceId().equals("e3e74c32-3c03-11e8-983b-95c21a1b6da9")) {
                constraintViolation.add(new MessageData("VAL.cannotChangeExternalUserPassword"));
                return constraintViolation;
            }
        }
        //Retrieving User from the DB
        User user = configurationEntityRepository.getObjectByUuid(User.class, entity.getUuid(), context.getParam());
        if (user != null && user.getName() != null && entity.getName() != null) {
            // A stored name cannot be changed, and the comparison is case-sensitive, so "Alice" to
            // "alice" is refused.
            if (!(entity.getName()).equals(user.getName())) {
                constraintViolation.add(new MessageData("VAL.cannotChangeNameOfUser"));
                return constraintViolation;
            }
        }
        if (UserUtils.containsUserServiceType(entity, UserServiceType.RA_VPN)) {
            List<MessageData> messageData = validateRAVPNObject(entity, context);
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
        // Despite their names, the first flag describes the incoming entity and the second
        // describes the stored user.
        boolean isIdentitySourceIdEmptyOrNull =
                entity == null || entity.getIdentitySourceId() == null || entity.getIdentitySourceId().isEmpty();
        boolean isNewIdentitySourceIdEmptyOrNull =
                user == null || user.getIdentitySourceId() == null || user.getIdentitySourceId().isEmpty();

        // An incoming entity with no identity source id is always refused; otherwise it is refused
        // only when the stored user has one and it differs. Example: stored "X" with incoming "Y"
        // fails, while no stored id with incoming "Y" passes.
        if (isIdentitySourceIdEmptyOrNull ||
                (!isNewIdentitySourceIdEmptyOrNull && !entity.getIdentitySourceId().equals(user.getIdentitySourceId()))) {
            constraintViolation.add(new MessageData("VAL.cannotChangeIdentitySourceOfUser", IDENTITY_SOURCE_ID_FIELD_NAME, entity));
            return constraintViolation;
        } else {
            // Role rules differ by service type. For RA VPN users, an error arises only when the
            // stored user had no role and the incoming one has a role. For MGMT users, an error
            // arises when the incoming role is missing, or when both roles exist and differ
            // ignoring case, so "Admin" to "admin" passes.
            boolean isExistingUserRoleNull = user == null || user.getUserRole() == null;
            boolean isNewUserRoleNull = entity == null || entity.getUserRole() == null;

            //If this is RA VPN User
            boolean hasRAVPNUserUserRoleChanged = UserUtils.containsUserServiceType(entity, UserServiceType.RA_VPN)
                    && (isExistingUserRoleNull && !isNewUserRoleNull);

            //If this is MGMT User(both external and local)
            boolean hasMGMTUserUserRoleChanged = UserUtils.containsUserServiceType(entity, UserServiceType.MGMT)
                    && (isNewUserRoleNull || (!isExistingUserRoleNull && !(user.getUserRole().equalsIgnoreCase(entity.getUserRole()))));

            if (hasRAVPNUserUserRoleChanged || hasMGMTUserUserRoleChanged) {
                constraintViolation.add(new MessageData("VAL.cannotChangeUserRoleOfUser", USER_ROLE_FIELD_NAME, entity));
                return constraintViolation;
            }
        }
        // Reached with an empty list when every check passes.
        return constraintViolation;
    }

    /**
     * This API will validate local user for spaces and ascii values
     *
     * @param name user name to validate
     */
    private List<MessageData> validateName(String name) {
        List<MessageData> messageData = new ArrayList<>();
        // Any whitespace anywhere fails, tabs and newlines included, and this returns before the
        // character check.
        Pattern spaces = Pattern.compile("\\s+");
        if (spaces.matcher(name).find()) {
            messageData.add(new MessageData("VAL.noSpaceAllowOnName"));
            return messageData;
        }
        // Allowed characters are printable ASCII from 0x21 to 0x7E except 0x3F, so a space, a '?',
        // or any non-ASCII letter is rejected.
        Pattern invalidAsciiCharacters = Pattern.compile("[^\\x21-\\x3E\\x40-\\x7E]+"); //\x21-\x7E for all ascii
        if (invalidAsciiCharacters.matcher(name).find()) {
            messageData.add(new MessageData("VAL.invalidAsciiCharacterForLina"));
        }
        return messageData;
    }

    /**
     * This API will validate local users for length and acsii values for RA VPN information
     *
     * @param entity user to validate
     */
    private List<MessageData> validateRAVPNObject(User entity, ValidationContext context) {
        List<MessageData> messageData = new ArrayList<>();
        // A bad name length is returned alone, before the password is looked at.
        if (entity.getName() != null) {
            messageData = validateRAVpnNameLength(entity.getName());
            if (messageData.size() > 0) {
                return messageData;
            }
        }
        // A missing password is an error for every RA VPN user, on update as well as on create.
        if (entity.getPassword() == null) {
            messageData.add(new MessageData("VAL.passwordCannotBeNull"));
        } else {
            // For the two import/export request sources the stored value is decrypted before the
            // strength checks; for other sources the field's content is checked as it is.
            if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT,
                    RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
                messageData = validatePassword(true,
                        EncryptionUtil.decrypt(entity.getPassword().getEncryptedString()));
            } else {
                messageData = validatePassword(true, entity.getPassword().getEncryptedString());
            }
        }
        return messageData;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, User entity, ValidationContext context) {
        List<MessageData> messageData = new ArrayList<>();
        // Deletion is blocked only when the active entry is a TrafficUserEntry whose identity
        // source is a LocalIdentitySource; any other kind of entry, or none, lets the check pass.
        TrafficEntry trafficEntry = userRepository.getActiveLocalTrafficEntry(entity, context.getParam());
        boolean localUserInUse = Objects.nonNull(trafficEntry)
                && TrafficUserEntry.class.isAssignableFrom(trafficEntry.getClass())
                && Objects.nonNull(trafficEntry.getIdentitySource())
                && LocalIdentitySource.class.isAssignableFrom(trafficEntry.getIdentitySource().getClass());
        if (localUserInUse) {
            messageData.add(new MessageData("VAL.cannotDeleteReferredLocalUserInRule"));
            return messageData;
        }
        // This runs after the in-use check, so a read-only requester deleting another user who is
        // referenced in a rule gets the in-use message rather than access denied.
        if (roleReadOnly.equals(context.getParam().getUserRoleId())) {
            if (!context.getParam().getUserNameId().equals(entity.getUuid())) {
                messageData.add(new MessageData("GENERAL.accessDeniedDueToUserRole"));
                return messageData;
            }
        }
        return messageData;
    }

    @Override
    protected List<MessageData> validateDependentChange(User entity, ConfigEntity target, String relName,
                                                        int traversalDepth, ValidationContext context) {
        return null;
    }


    /**
     * This API will validate password(s)
     *
     * @param isRAVPNUser true for RA VPN users
     * @param password    password to be validated
     */
    private List<MessageData> validatePassword(boolean isRAVPNUser, String password) {

        List<MessageData> messageData = new ArrayList<>();
        // Failures accumulate rather than returning early. Example: "abc" yields too short, no
        // number, no upper/lower mix and no special character, which is four messages; the
        // consecutive check passes because no letter repeats.
        if (password.length() < 8) {
            messageData.add(new MessageData("VAL.passwordTooShort"));
        }
        if (password.length() > 128) {
            messageData.add(new MessageData("VAL.passwordTooLong"));
        }
        // Only a letter repeated with the same case counts: "aa" fails, "aA" passes, and repeated
        // digits such as "11" pass.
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
        // Any character that is not an ASCII letter or digit counts as special, including a space.
        Pattern special = Pattern.compile("[^a-zA-Z0-9]");
        if (!special.matcher(password).find()) {
            messageData.add(new MessageData("VAL.passwordNoSpecial"));
        }
        // RA VPN passwords also get the username character range, so a password containing a space
        // or '?' is rejected here even though it satisfies the special-character rule.
        if (isRAVPNUser) {
            Pattern invalidAsciiCharacters = Pattern.compile("[^\\x21-\\x3E\\x40-\\x7E]+");
            if (invalidAsciiCharacters.matcher(password).find()) {
                messageData.add(new MessageData("VAL.invalidAsciiCharacterForLina"));
            }
        }
        return messageData;
    }

}
