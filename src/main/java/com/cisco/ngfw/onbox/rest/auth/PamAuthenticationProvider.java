/*
 * Authenticates users against the local identity source by delegating the credential check to
 * PamAuthenticationUtil.authenticateLocally and then recording the outcome on the passed
 * AuthenticationContext. On success the context gets the local identity source loaded by its fixed
 * UUID, status SUCCESSFUL and the configured admin role. On failure it gets status FAILED and a
 * localized error message. The provider declares itself the default and supports only
 * LocalIdentitySource instances.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.PamAuthenticationUtil;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PamAuthenticationProvider implements NgfwAuthenticationProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(PamAuthenticationProvider.class);

    private ConfigurationEntityRepository configurationEntityRepository;
    private PamAuthenticationUtil pamAuthenticationUtil;

    /**
     * Every successful local login receives this role; this provider assigns no other role.
     */
    @Value("${fdm.authority.userrole.name.admin}")
    String roleAdmin;

    @Autowired
    public PamAuthenticationProvider(
            ConfigurationEntityRepository configurationEntityRepository,
            PamAuthenticationUtil pamAuthenticationUtil) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.pamAuthenticationUtil = pamAuthenticationUtil;
    }

    @Override
    public synchronized void authenticate(AuthenticationContext authenticationContext) {
        LOGGER.info("AAASetting for HTTPS connections is set to local identity source; " +
                "authenticating against local database only");
        authenticateLocally(authenticationContext);
    }

    @Override
    public boolean isDefaultProvider() {
        return true;
    }

    public boolean supports(IdentitySourceBase identitySourceBase) {
        // instanceof also accepts subclasses of LocalIdentitySource and returns false for null.
        return (identitySourceBase instanceof LocalIdentitySource);
    }

    public AuthenticationContext authenticateLocally(AuthenticationContext authenticationContext) {
        // Returns the same context object it was given, after setting its status and related
        // fields.
        return setAuthenticationContextLocalUser(authenticationContext,
                pamAuthenticationUtil.authenticateLocally(authenticationContext.getUsername(),
                        authenticationContext.getPassword().getEncryptedString()));
    }

    private AuthenticationContext setAuthenticationContextLocalUser(AuthenticationContext authenticationContext,
                                                                    boolean authenticated) {

        // The username travels with the repository lookup, and the parameter is used only on the
        // success branch.
        RepositoryParam param = new RepositoryParam().userName(authenticationContext.getUsername());
        if (authenticated) {
            // fixed UUID of the local identity source
            authenticationContext.setIdentitySource(configurationEntityRepository.getObjectByUuid(LocalIdentitySource.class,
                                                                                                  "e3e74c32-3c03-11e8-983b-95c21a1b6da9",
                                                                                                  param));
            authenticationContext.setAuthenticationStatus(AuthenticationStatus.SUCCESSFUL);
            authenticationContext.setUserRole(roleAdmin);
            LOGGER.info(String.format("Authentication for user \"%s\" succeeded against the FDM local user database", authenticationContext.getUsername()));
        } else {
            // Failure covers users missing from the local database as well as any nonzero or -1
            // result from the script. No identity source or role is set in that case.
            authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
            LOGGER.info("Authentication for user failed against the FDM local user database");
            authenticationContext.addErrorMessage(new MessageData("AAA.failedToAuthenticateAgainstLocal"));
        }
        return authenticationContext;
    }
}
