package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserPreferences;
import com.cisco.ngfw.onbox.models.UserServiceType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link Component} class to handle various operations on the User model object
 *
 */
@Component
public class UserUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserUtils.class);

    /**
     * Static field set by the Spring-managed constructor, so the static lookup methods only work
     * after the container has created this bean.
     */
    private static UserRepository userRepository;

    @Autowired
    public UserUtils(UserRepository userRepository) {
        UserUtils.userRepository = userRepository;
    }

    /**
     * Check to see if a UserServiceType is set on the User object
     *
     * @param user the user to inspect
     * @param ust the service type to look for
     * @return if the UserServiceType field is present
     */
    public static boolean containsUserServiceType(User user, UserServiceType ust) {
        // Returns false for a null user or a null service-type set. Types are compared by
        // identity, which holds for enum constants.
        boolean compatible = false;
        if (user != null) {
            Set<UserServiceType> userServiceType = user.getUserServiceTypes();
            if (userServiceType != null) {
                for (UserServiceType nextust: userServiceType) {
                    if (nextust == ust) {
                        compatible = true;
                        break;
                    }
                }
            }
        }
        return compatible;
    }

    /**
     * Exposing method to identify a local user
     *
     * @return true if the user has an identity source id of local user
     */
    public static boolean isLocalUser(User user) {
        // check if the user object has the identity source id matching the local user
        return Optional.ofNullable(user)
                .map(u -> StringUtils.equals("e3e74c32-3c03-11e8-983b-95c21a1b6da9", u.getIdentitySourceId()))
                .orElse(Boolean.FALSE);
    }

    /**
     * Exposing method to identify an external user
     *
     * @return true if the user has an identity source id not of local user
     */
    public static boolean isExternalUser(User user) {
        // use the isLocalUser method to negate the condition
        return !isLocalUser(user);
    }

    /**
     * Method which checks if local user model matching a username exists in the database
     *
     * @param username the name of the user to look up
     * @return true if a matching local management user exists
     */
    public static boolean isLocalUserObjectInDatabase(String username) {
        // Carries the username into the repository call alongside the explicit arguments.
        ServiceParam param = new ServiceParam().userName(username);

        User user = null;
        Set<UserServiceType> userServiceTypes = new HashSet<UserServiceType>();
        userServiceTypes.add(UserServiceType.MGMT);
        // Matches only users with the local identity source and the MGMT service type, so a local
        // user without MGMT counts as absent.
        user = userRepository.getObjectByNameAndIdentitySourceIdAndUserServiceType(username,
                "e3e74c32-3c03-11e8-983b-95c21a1b6da9",
                userServiceTypes, param);

        if (user == null) {
            LOGGER.info("Unable to find any User model matching provided username");
            return false;
        } else {
            return true;
        }

    }

    /**
     * Transform timezone name to the one which could be displayed as pair ID + offset
     * @param user the user whose preferred time zone is rewritten
     */
    public static void includeTimeZoneOffset(User user) {
        // Values already in "(UTC+hh:mm) Id" form match this pattern and are left alone, so a
        // second call does not wrap the text again.
        final String UTC_PATTERN = "\\(UTC[+-]\\d{2}:\\d{2}\\) .+";

        if (null != user && user.getUserPreferences() != null && user.getUserPreferences().getPreferredTimeZone() != null &&
                !user.getUserPreferences().getPreferredTimeZone().matches(UTC_PATTERN)) {
            DateTimeFormatter dft = DateTimeFormat.forPattern("ZZ");
            // DateTimeZone.forID throws IllegalArgumentException for an unknown zone ID, so a
            // malformed stored preference fails here before anything is changed.
            DateTimeZone dtz = DateTimeZone.forID(user.getUserPreferences().getPreferredTimeZone());
            long currentTime = System.currentTimeMillis();
            // Shifts the instant by the zone's offset before printing in that zone, so the printed
            // offset can differ from the zone's current offset near a transition.
            String res = String.format("(UTC%s) %s", dft.withZone(dtz).print(currentTime + dtz.getOffsetFromLocal(currentTime)), dtz.getID());
            user.getUserPreferences().setPreferredTimeZone(res);
        }
    }

    public static UserBuilder newUserBuilder() {
        return new UserBuilder();
    }

    /**
     * Sets MGMT as the only service type; a later withServiceTypes call replaces it rather than
     * adding to it.
     */
    public static UserBuilder mgmtUserBuilder() {
        return newUserBuilder()
                .withServiceTypes(UserServiceType.MGMT);
    }

    public static class UserBuilder {
        private User user;

        /**
         * Starts with empty preferences so that built users never hold null preferences unless
         * withUserPreferences passes null.
         */
        UserBuilder() {
            user = new User();
            user.setUserPreferences(new UserPreferences());
        }

        public UserBuilder withName(String name) {
            user.setName(name);

            return this;
        }

        public UserBuilder withIdentitySourceId(String identitySourceId) {
            user.setIdentitySourceId(identitySourceId);

            return this;
        }

        public UserBuilder withUserPreferences(UserPreferences preferences) {
            user.setUserPreferences(preferences);

            return this;
        }

        public UserBuilder withServiceTypes(UserServiceType... types) {
            // TreeSet orders the types by natural order and drops duplicates. A null element or an
            // empty call replaces any types set earlier.
            user.setUserServiceTypes(new TreeSet<>(Arrays.asList(types)));

            return this;
        }

        public UserBuilder withUserRole(String role) {
            user.setUserRole(role);

            return this;
        }

        public UserBuilder withVersion(String version) {
            user.setVersion(version);

            return this;
        }

        public UserBuilder withUuid(String uuid) {
            user.setUuid(uuid);

            return this;
        }

        /**
         * Returns the same instance each time, so further builder calls change a user that was
         * already returned.
         */
        public User build() {
            return user;
        }

    }
}
