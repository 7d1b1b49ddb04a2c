/*
 * Upgrades a stored User entity during configuration import from older releases. For source
 * versions beginning 6.1.0 through 6.2.3, preTransform parses the JSON and rebuilds a fresh User
 * from only its name and preferences. It then fills the admin-only fields, creates the user
 * directly through the repository and returns null instead of JSON; other versions pass the string
 * through unchanged. transformObject applies the same admin field fill to a User that is already
 * mapped. Both entry points reject any entity class whose simple name is not User by logging and
 * returning null.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserPreferences;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("UserHandler")
public class UserHandler extends ManagementEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserHandler.class);
    private static final String EMPTY_STR = "";
    private static final String DEFAULT_COLOR_THEME = UserPreferences.ColorTheme.NORMAL_CISCO_IDENTITY
            .name();
    private static final String DEFAULT_TIMEZONE = "UTC";

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Value("${fdm.authority.userrole.name.admin}")
    String roleAdmin;

    @Override
    public <T extends Entity> String preTransform(Class<T> entityClass, ObjectMapper objectMapper,
            String jsonRepresentation, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, ImporterParam param)
            throws NGFWApplicationException {

        if (!User.class.getSimpleName().equals(entityClass.getSimpleName())) {
            LOGGER.error("Handler is being used for an invalid class: " + entityClass.getSimpleName());
            return null;
        }

        // If the original version is not one of these then don't transform the data
        if (!originalSwVersion.startsWith("6.2.3") &&
            !originalSwVersion.startsWith("6.2.2") &&
            !originalSwVersion.startsWith("6.2.1") &&
            !originalSwVersion.startsWith("6.2.0") &&
            !originalSwVersion.startsWith("6.1.0"))
        {
            // Matching is by prefix, so a version such as 6.2.3-build counts as 6.2.3, while one
            // such as 6.3.0 matches no prefix and its JSON goes on unchanged.
            return jsonRepresentation;
        }

        JsonNode jsonNode = stringToJsonNode(objectMapper, jsonRepresentation);
        User user = new User();

        // asText with a default returns that default only for a JSON null, so a null name becomes
        // admin and may then qualify for the admin fill below.
        user.setName(jsonNode.get("name").asText("admin"));

        UserPreferences userPref = new UserPreferences();
        JsonNode userPrefNode = jsonNode.get("userPreferences");
        if (!userPrefNode.isNull()) {
            // A JSON null time zone becomes UTC, and a JSON null colorTheme becomes
            // NORMAL_CISCO_IDENTITY.
            userPref.setPreferredTimeZone(userPrefNode.get("preferredTimeZone").asText(DEFAULT_TIMEZONE));
            String oldColorThemeString = userPrefNode.get("colorTheme").asText(DEFAULT_COLOR_THEME);
            try {
                // valueOf throws IllegalArgumentException for a name the current enum lacks;
                // catching it lets the import continue, with the theme left as the fresh
                // UserPreferences holds it.
                userPref.setColorTheme(UserPreferences.ColorTheme.valueOf(oldColorThemeString));
            } catch (IllegalArgumentException ex) { //if old color theme is not supported by the new release
                LOGGER.warn("Old color theme no longer supported: " + oldColorThemeString);
            }
        }
        user.setUserPreferences(userPref);

        updateNewUserFields(user);

        // The rebuilt user is created here rather than handed back, and the method returns null
        // below; any id or other field from the old JSON is not carried over.
        user = configurationEntityRepository.create(User.class, user, param);

        return null;
    }

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param)
            throws NGFWApplicationException {

        if (!User.class.getSimpleName().equals(entityClass.getSimpleName())) {
            LOGGER.error("Handler is being used for an invalid class:" + entityClass.getSimpleName());
            return null;
        }

        User user = (User) entity;

        updateNewUserFields(user);

        return (T) user;
    }

    private void updateNewUserFields(User user){
        // Only a user named exactly admin whose identity source id equals the empty string gets
        // the fixed identity source, the configured admin role and a service set holding just
        // MGMT; a null id or any other name leaves the user untouched.
        if (user != null && "admin".equals(user.getName()) && EMPTY_STR.equals(user.getIdentitySourceId())) {
            user.setIdentitySourceId("e3e74c32-3c03-11e8-983b-95c21a1b6da9");
            user.setUserRole(roleAdmin);
            Set<UserServiceType> userService = new HashSet<>();
            userService.add(UserServiceType.MGMT);
            user.setUserServiceTypes(userService);
        }
    }
}
