package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.repositories.OAuthTokenRepository;
import com.cisco.ngfw.onbox.models.AuthenticationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * Default implementation of the {@link AAASettingsUnavailableListener} that purges all tokens.
 *
 */
@Order(1)
@Component
public class DefaultAAASettingsUnavailableListener implements AAASettingsUnavailableListener
{
    /**
     * The purge reports its count only through logging, so these messages are the only record of
     * how many tokens were revoked.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultAAASettingsUnavailableListener.class);

    /**
     * Used to purge all token entries
     *
     */
    @Autowired
    OAuthTokenRepository oAuthTokenRepository;


    /**{@inheritDoc}
     *
     * Listens for when there are defective AAASettings to ensure database corruption does not lead to a
     * disaster affect on user access (unauthorized, stolen, etc.). Defective in this case is used to describe
     * a possible database corruption scenario where one or more of the AAASettings are either missing or null.
     *
     * This specific implementation ensures that all active user access is throttled completely if the
     * HTTPS AAASetting is found to be null at a corruption scenario. All active user
     * sessions should be managed and all access should be revoked. The implementation of policy lines that define the
     * method of authenticating and authorizing users is found in
     * {@link NgfwAuthenticationManager#authenticate(AuthenticationContext)}.
     *
     */
    @Override
    public void onMissingSettings(AuthenticationContext authenticationContext) throws AuthenticationException
    {
        LOGGER.error("Due to possible neo4j database corruption, the HTTPS AAASetting configuration could not be " +
                "retrieved. There is no management access configuration allowing HTTPS access. Users cannot be " +
                "properly authenticated or authorized at this time.");

        LOGGER.info("In order to limit valid access during database corruption, system is purging active access " +
                "tokens...");

        // Revokes every stored token for all users, not just the one signing in, so a missing
        // HTTPS setting locks out all active sessions at once.
        int activeSessionsPurged = oAuthTokenRepository.purgeAllEntries();

        LOGGER.info(String.format("Completed active access token purge. Total number of active access tokens purged: " +
                "%d tokens.", activeSessionsPurged));
    }

}
