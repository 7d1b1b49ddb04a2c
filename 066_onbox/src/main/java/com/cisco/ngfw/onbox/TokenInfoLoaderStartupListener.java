/*
 * At application startup, gets the OAuthTokenRepository bean from the refreshed Spring context and
 * has it load its token information from the database.
 */
package com.cisco.ngfw.onbox;

import com.cisco.ngfw.onbox.backend.repositories.OAuthTokenRepository;

import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Startup listener to load OAuth token information from the database.
 *
 */
@Component
public class TokenInfoLoaderStartupListener implements NgfwApplicationStartupListener {
    @Override
    public void onApplicationStartup(ContextRefreshedEvent applicationContextWrapper) {
        // The repository is looked up from the event's context at call time rather than held as a
        // field.
        OAuthTokenRepository tokenRepository = applicationContextWrapper.getApplicationContext().getBean(OAuthTokenRepository.class);
        tokenRepository.loadInfoFromDb();
    }
}
