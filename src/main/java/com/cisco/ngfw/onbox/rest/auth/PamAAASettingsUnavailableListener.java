/*
 * Handles a missing AAA setting by trying the supplied credentials against the local authenticate
 * script, only to choose which message to report. Both branches throw AAASettingNotFoundException,
 * so authentication never succeeds here. It calls executeAuthenticateCmdLine directly, without the
 * local-database check done by authenticateLocally, and @Order(3) sets its place among the
 * listener beans.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.services.PamAuthenticationUtil;
import com.cisco.ngfw.onbox.exceptions.AAASettingNotFoundException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AuthenticationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Order(3)
@Component
public class PamAAASettingsUnavailableListener implements AAASettingsUnavailableListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(PamAAASettingsUnavailableListener.class);

    @Autowired
    PamAuthenticationUtil pamAuthenticationUtil;

    @Override
    public void onMissingSettings(AuthenticationContext authenticationContext) throws AuthenticationException {
        boolean isLocalUser = pamAuthenticationUtil.executeAuthenticateCmdLine(authenticationContext.getUsername(),
                authenticationContext.getPassword().getEncryptedString());
        // Exit code 0 selects the message about the missing HTTPS AAA setting. Any other code,
        // including timeouts and start failures, selects the general message.
        if (isLocalUser) {
            LOGGER.info("Successfully authenticated local user required to display appropriate error message regarding possible database corruption and workarounds");
            throw new AAASettingNotFoundException(new MessageData("AAA.cannotFindHTTPSAAASetting").getMessage());
        } else {
            LOGGER.info("System is currently limiting authentication to local users. Local user authentication failure has occurred.");
            throw new AAASettingNotFoundException(new MessageData("AAA.cannotFindAAASetting").getMessage());
        }
    }
}
