package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.models.AuthenticationContext;

import org.springframework.security.core.AuthenticationException;

/**
 * Listens to when the {@link AuthenticationContext} is missing a {@link com.cisco.ngfw.onbox.models.AAASetting} and
 * error occurs. Can be used to perform actions when settings are not available.
 *
 * Warning: The application should NOT continue to authenticate after these methods are invoked.
 *
 */
public interface AAASettingsUnavailableListener
{
    /**
     * Callback method for when AAASettings are missing.
     *
     * @param authenticationContext
     *              current authentication context for sign in request
     * @throws AuthenticationException
     *              can be used to throw new authentication exceptions to fail all current sign in requests for any
     *              user
     */
    void onMissingSettings(AuthenticationContext authenticationContext)
            throws AuthenticationException;
}
