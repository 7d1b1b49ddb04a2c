package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.AuthenticationContext;

/**
 * Manages one kind of identity source; the authenticate, authorization and accounting steps each
 * take and return the same context.
 */
public interface IdentitySourceManager<T extends IdentitySourceBase> {

    /**
     * Tests the connection to the identity source by authenticating the given credentials against it
     * @param identitySource identity source to test
     * @return true if the identity source accepted the credentials
     */
    boolean testConnectionViaUserAuthentication(T identitySource, String username, EncryptedString password,
                                                int retries);

    AuthenticationContext authenticate(AuthenticationContext authenticationContext);

    AuthenticationContext authorization(AuthenticationContext authenticationContext);

    AuthenticationContext accounting(AuthenticationContext authenticationContext);

}
