package com.cisco.ngfw.onbox;

import com.cisco.ngfw.onbox.backend.repositories.OAuthTokenRepository;

import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * To hook system startup into Spring framework.
 */
@Component
public class TokenInfoLoaderStartupListener implements NgfwApplicationStartupListener {

    /**
     * Runs on context refresh, so the repository bean exists and its maps are loaded before any
     * token is validated.
     */
    @Override
    public void onSystemStartup(ContextRefreshedEvent contextRefreshedEvent) {
        // call token info repository to load existing OAuth tokens 
        // from DB into in-memory data structure
        OAuthTokenRepository tokenRepository = 
                contextRefreshedEvent.getApplicationContext().getBean(OAuthTokenRepository.class);
        tokenRepository.loadInfoFromDb();
    }
    
}
