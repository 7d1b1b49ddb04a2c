/*
 * Contract for a provider that authenticates an AuthenticationContext in place and reports which
 * identity sources it handles; by default it is not the default provider.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;

public interface NgfwAuthenticationProvider {

    void authenticate(AuthenticationContext context);

    boolean supports(IdentitySourceBase identitySource);

    default boolean isDefaultProvider() {
        return false;
    }
}
