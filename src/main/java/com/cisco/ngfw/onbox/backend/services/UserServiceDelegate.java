/*
 * Mediates User service calls on top of UserRepository, encrypting passwords before storage and
 * applying password rules per service type. Reads and deletes pass straight through. Persist and
 * create encrypt a supplied password, and persist also clears it for MGMT users before running the
 * supplied callable. For MGMT users, update routes a password change through the registered
 * UserPasswordChangeListener beans, undoing it on every listener already called if one fails, and
 * then drops both password fields before storing.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.utils.UserUtils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UserServiceDelegate implements EntityServiceDelegate<User> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserServiceDelegate.class);
    private UserRepository userRepository;

    /**
     * Handles password changes for {@link com.cisco.ngfw.onbox.models.UserServiceType#MGMT}
     * changes
     */
    private List<UserPasswordChangeListener> passwordChangeListeners = Collections.emptyList();

    @Autowired
    public UserServiceDelegate(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * This injection is optional. With no listener beans the list stays empty, so
     * handlePasswordChange loops zero times and its listener step always succeeds.
     */
    @Autowired(required = false)
    public void setPasswordChangeListeners(List<UserPasswordChangeListener> passwdChangeListeners) {
        this.passwordChangeListeners = passwdChangeListeners;
    }

    @Override
    public User getObjectByUuid(@NotNull Class<User> entityClass, @NotEmpty String uuid, @NotNull ServiceParam param, NgfwCallable<User> entityService) throws NGFWApplicationException {
        // The ServiceParam must actually be a RepositoryParam, or the cast throws
        // ClassCastException. The same holds for each other cast to RepositoryParam below.
        return userRepository.getObjectByUuid(uuid, (RepositoryParam) param);
    }

    @Override
    public User getObjectByName(Class<User> entityClass, String name, ServiceParam param, NgfwCallable<User> entityService) throws NGFWApplicationException {
        return userRepository.getObjectByName(name, (RepositoryParam) param);
    }

    public EntityList<User> getAll(@NotNull final Class<User> entityClass,
                                   final Collection<String> sortBy,
                                   final Long skip,
                                   final Long limit,
                                   @NotNull final ServiceParam serviceParam,
                                   final NgfwCallable<EntityList<User>> entityService) throws NGFWApplicationException {
        // sortBy, skip and limit are forwarded unchanged, and entityService is not called.
        return userRepository.getAll(sortBy, skip, limit, (RepositoryParam) serviceParam);
    }

    public <U extends ConfigEntity & ContainedObject> EntityList<U> getAllContained(
            @NotNull Class<User> entityClass, String containerUuid, Collection<String> sortBy,
            Long skip, Long limit, @NotNull ServiceParam serviceParam,
            NgfwCallable<EntityList<U>> entityService) throws NGFWApplicationException {
        return null;
    }

    @Override
    public User persist(@NotNull Class<User> entityClass, @NotNull User object,
                        @NotNull ServiceParam serviceParam, NgfwCallable<User> entityService) throws NGFWApplicationException {
        // HA import/export requests bypass the password checks, encryption and MGMT clearing
        // below. The callable stores the entity, including whatever password it carries, as
        // received.
        if(serviceParam != null && serviceParam.getRequestSource()
            == RepositoryParam.RequestSourceType.HA_IMPORT_EXPORT) {
            LOGGER.info("Skipping re-encryption of User because of HA Import");
            return entityService.call();
        }

        // Two cases are rejected with USER.invalidPassword: a password flagged as masked, and an
        // RA_VPN user with no password at all. Users of other types may arrive with a null
        // password.
        boolean isPasswordMasked = null != object.getPassword() && object.getPassword().isMasked();
        boolean isPasswordNullForRavpnUser = (null == object.getPassword()
            && UserUtils.containsUserServiceType(object, UserServiceType.RA_VPN));
        if (isPasswordMasked || isPasswordNullForRavpnUser) {
            LOGGER.error("Cannot persist user without a correct password.");
            throw new ApplicationException("USER.invalidPassword", new String[0]);
        }

        if (null != object.getPassword()) {
            // Encrypts the text held in the incoming EncryptedString and wraps the result in a new
            // EncryptedString.
            object.setPassword(new EncryptedString(EncryptionUtil.encrypt(object.getPassword().getEncryptedString())));
        }

        // This runs after encryption, so for a MGMT user the encrypted value is discarded. No
        // password field reaches the callable.
        if (UserUtils.containsUserServiceType(object, UserServiceType.MGMT)) {
            object.setPassword(null); // passwords of MGMT users are not stored
            object.setNewPassword(null);
        }
        return entityService.call();
    }

    @Override
    public User create(@NotNull Class<User> entityClass, @NotNull User object,
                             @NotNull ServiceParam serviceParam, NgfwCallable<User> entityService) throws NGFWApplicationException {
        // Unlike persist, create does no masked or RA_VPN checks and keeps the password for MGMT
        // users. A password whose inner string is null is left as it is.
        if (object.getPassword() != null && object.getPassword().getEncryptedString() != null) {
            object.setPassword(new EncryptedString(EncryptionUtil.encrypt(object.getPassword().getEncryptedString())));
        }
        // Uses the two-argument repository create; the entityService callable is not invoked.
        return userRepository.create(object, (RepositoryParam) serviceParam);
    }

    @Override
    public User update(@NotNull Class<User> entityClass, @NotNull User object,
                             @NotNull ServiceParam serviceParam, NgfwCallable<User> entityService) throws NGFWApplicationException {
        // The stored user is loaded before any change so it can be compared with the cleaned
        // object at the end of the MGMT branch.
        User currentUser =  getObjectByUuid(User.class, object.getUuid(), serviceParam, entityService);
        // The listener path is taken only for a MGMT user carrying a new password. Otherwise an
        // unmasked password is encrypted, a masked one is replaced by the stored value, and a null
        // password goes to the repository unchanged.
        if (null != object.getNewPassword() && UserUtils.containsUserServiceType(object, UserServiceType.MGMT)) {
            LOGGER.info("Handle password change");
            // Both strings must be non-null and not blank. For example, a new password of "  "
            // throws USER.changePasswordInvalidBlank before any listener is called.
            if (null == object.getPassword() || StringUtils.isAnyBlank(
                new CharSequence[]{object.getNewPassword().getEncryptedString(),
                    object.getPassword().getEncryptedString()
                })) {
                LOGGER.error("Cannot change password without providing both current and new password");
                throw new ApplicationException("USER.changePasswordInvalidBlank" , new String[0]);
            }

            // Both values are encrypted before the listeners see them. The rollback passes the
            // same two objects back in swapped order.
            EncryptedString currentPassword = new EncryptedString(EncryptionUtil.encrypt(object.getPassword().getEncryptedString()));
            EncryptedString newPassword = new EncryptedString(EncryptionUtil.encrypt(object.getNewPassword().getEncryptedString()));
            // This throws USER.changePasswordFailed if any listener fails, so nothing reaches the
            // repository in that case.
            handlePasswordChange(object, currentPassword, newPassword);
            // Password fields are not stored for MGMT users
            object.setPassword(null);
            object.setNewPassword(null);
            // When compareTo reports the cleaned object equal to the stored one, the password was
            // the only edit and the repository update is skipped. The returned object then has
            // null password fields.
            if (currentUser != null && currentUser.compareTo(object) == 0) {
                // No other change left to store
                return object;
            }
        } else if (null != object.getPassword() && !object.getPassword().isMasked()) {
            object.setPassword(new EncryptedString(EncryptionUtil.encrypt(object.getPassword().getEncryptedString())));
        } else if (null != object.getPassword()) {
            // The stored password is found by name and identity source, not uuid, so the masked
            // value is not written over it.
            User dbUser = userRepository.getExistingUser(object.getName(), object.getIdentitySourceId(), (RepositoryParam) serviceParam);
            object.setPassword(dbUser.getPassword());
        }
        return userRepository.update(object, (RepositoryParam) serviceParam);
    }

    @Override
    public User delete(@NotNull Class<User> entityClass, @NotNull String uuid,
                             @NotNull ServiceParam serviceParam, NgfwCallable<User> entityService) throws NGFWApplicationException {
        return userRepository.delete(uuid, (RepositoryParam) serviceParam);
    }

    private void handlePasswordChange(final @NotNull User object,
                                      final EncryptedString currentPassword,
                                      final EncryptedString newPassword) {
        // A ListIterator lets the rollback walk back from the failing position. Take listeners A,
        // B and C where C returns false: next() has just returned C, so previous() yields C, then
        // B, then A, and each is asked to change newPassword back to currentPassword.
        final ListIterator<UserPasswordChangeListener> listIterator = passwordChangeListeners.listIterator();
        boolean rollback = false;
        // The loop stops at the first failure, so listeners after it are never called.
        while (listIterator.hasNext() && !rollback) {
            boolean status = listIterator.next().changePassword(object.getName(), currentPassword, newPassword);
            if (!status) {
                LOGGER.error("Failed to change the password, rolling back to the old password");
                while (listIterator.hasPrevious()) {
                    // Return values of these undo calls are ignored, so the method throws the same
                    // exception whether or not each undo succeeds.
                    listIterator.previous().changePassword(object.getName(), newPassword, currentPassword);
                }
                rollback = true;
            }
        }

        // Abort the update when any listener failed to change the password
        if (rollback) {
            throw new ApplicationException("USER.changePasswordFailed");
        } else {
            LOGGER.info("Password update was successful");
        }
    }
}
