/*
 * Authenticates a sign-in against the HTTPS AAA setting. It loads that setting, or notifies the
 * listeners and throws if the setting is absent. Otherwise it runs the providers in the order set
 * by the setting's local-use option, then looks up the user record. It either throws or attaches
 * the user to the context. The AuthenticationContext is the shared state: providers update its
 * status, and once the status is SUCCESSFUL every later provider call is skipped.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.exceptions.AAASettingNotFoundException;
import com.cisco.ngfw.onbox.exceptions.NoSuchUserFoundException;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.auth.UseLocal;
import com.cisco.ngfw.onbox.models.User;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

@Component
public class DefaultNgfwAuthenticationManager implements NgfwAuthenticationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNgfwAuthenticationManager.class);

    private ConfigurationEntityRepository configurationEntityRepository;
    private UserRepository userRepository;

    private List<NgfwAuthenticationProvider> providers;

    /** Used to handle the case where AAASettings are missing and the system needs to purge all existing user access */
    private List<AAASettingsUnavailableListener> aaaSettingsUnavailableListeners;

    /**
     * Providers and listeners start as empty lists, because their optional setters are not called
     * when no beans exist. This lets authenticate iterate without null checks.
     */
    @Autowired
    public DefaultNgfwAuthenticationManager(ConfigurationEntityRepository configurationEntityRepository,
                                            UserRepository userRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.userRepository = userRepository;
        this.providers = Collections.emptyList();
        this.aaaSettingsUnavailableListeners = Collections.emptyList();
    }

    @Override
    @Autowired(required = false)
    public void setProviders(List<NgfwAuthenticationProvider> providers) {
        this.providers = providers;
    }

    @Autowired(required = false)
    public void setAaaSettingsUnavailableListeners(List<AAASettingsUnavailableListener> aaaSettingsUnavailableListeners)
    {
        this.aaaSettingsUnavailableListeners = aaaSettingsUnavailableListeners;
    }

    @Override
    public AuthenticationContext authenticate(AuthenticationContext authenticationContext) throws BadCredentialsException {
        // The internal parameter carries the signing-in user name into the setting lookup.
        RepositoryParam param = RepositoryParam.internal()
                .userName(authenticationContext.getUsername());

        // UUID of the HTTPS AAASetting
        AAASetting aaaHttpsSetting = configurationEntityRepository.getObjectByUuid(AAASetting.class,
                "00000003-0000-0000-0000-000000000007", param);

        // Listeners run in list order before the exception. If a listener throws an
        // AuthenticationException, the remaining listeners are skipped and that exception
        // propagates instead of AAASettingNotFoundException.
        if (aaaHttpsSetting == null)
        {
            this.aaaSettingsUnavailableListeners.forEach(l ->
            {
                LOGGER.info("Notifying the " + l.getClass().getSimpleName() + " about the missing AAASettings");
                l.onMissingSettings(authenticationContext);
            });

            throw new AAASettingNotFoundException("AAA.cannotFindAAASetting");
        }

        // Execution continues after this. With no providers every pass below does nothing, so the
        // request always ends in the FAILED branch as NoSuchUserFoundException or
        // BadCredentialsException.
        if (this.providers.isEmpty()) {
            LOGGER.warn("No providers configured for this AuthenticationManager, setting the AuthenticationStatus to FAILED");
            authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
        }

        IdentitySourceBase identitySource = aaaHttpsSetting.getIdentitySourceGroup();
        UseLocal useLocal = aaaHttpsSetting.getUseLocal();

        authenticationContext.setIdentitySource(identitySource);

        // Example order: with BEFORE, default providers run first, then those supporting the
        // identity source. With AFTER the order is reversed. Any other value runs only the
        // supporting providers.
        if(UseLocal.BEFORE == useLocal) {
            authenticate(authenticationContext, this.providers, NgfwAuthenticationProvider::isDefaultProvider);
        }

        // A default provider that also supports this identity source may be tried twice if its
        // first attempt did not succeed.
        authenticate(authenticationContext, this.providers, p -> p.supports(identitySource));

        if(UseLocal.AFTER == useLocal) {
            authenticate(authenticationContext, this.providers, NgfwAuthenticationProvider::isDefaultProvider);
        }

        // The lookup runs whatever the status, because its result decides which exception a failed
        // sign-in raises.
        User currentUser = this.userRepository.getObjectByNameAndIdentitySourceId(authenticationContext.getUsername(),
                identitySource.getUuid(),
                RepositoryParam.internal());

        // fall back to the local identity source
        if (Objects.isNull(currentUser) && !aaaHttpsSetting.getUseLocal().equals(UseLocal.NOT_APPLICABLE)) {
            currentUser = this.userRepository.getObjectByNameAndIdentitySourceId(authenticationContext.getUsername(),
                    "e3e74c32-3c03-11e8-983b-95c21a1b6da9",
                    RepositoryParam.internal());
        }

        // Only FAILED throws here. Any other status, including one no provider set, goes on to
        // attach the user, which may be null.
        if (authenticationContext.getAuthenticationStatus() == AuthenticationStatus.FAILED) {
            if (Objects.isNull(currentUser)){
                throw new NoSuchUserFoundException();
            }
            throw new BadCredentialsException(authenticationContext.getErrorMessagesAsString());
        }

        authenticationContext.setUser(currentUser);
        return authenticationContext;
    }


    /**
     * Authenticate against a list of providers filtered against a predicate.
     *
     * Providers are tried in order. As soon as authentication is successful-loop finishes.
     *
     *
     * @param context  - authentication object.
     * @param authenticationProviders  - list of provider.
     * @param filterPredicate - predicate to filter provider list.
     */
    private void authenticate(AuthenticationContext context, List<NgfwAuthenticationProvider> authenticationProviders, Predicate<NgfwAuthenticationProvider> filterPredicate) {
        // The outer check skips the whole pass once an earlier pass succeeded. Inside, the stream
        // still visits every matching provider but calls none after success. A provider that
        // leaves the status FAILED does not stop the next provider from trying.
        if(context.getAuthenticationStatus() != AuthenticationStatus.SUCCESSFUL) {
            authenticationProviders.stream().filter(filterPredicate).forEach(provider ->{
                if(context.getAuthenticationStatus() != AuthenticationStatus.SUCCESSFUL)
                    provider.authenticate(context);
            });
        }
    }
}
