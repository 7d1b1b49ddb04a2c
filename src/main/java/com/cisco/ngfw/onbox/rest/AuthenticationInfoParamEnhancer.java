/*
 * Copies the caller's identity from a parsed access token onto a repository request parameter, so
 * later repository calls carry the user name, user UUID and role. Only NgfwAccessTokenAuth
 * authentications add these values. Any other authentication leaves the parameter unchanged.
 */
package com.cisco.ngfw.onbox.rest;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.rest.auth.FDMJwsToken;
import com.cisco.ngfw.onbox.rest.auth.NgfwAccessTokenAuth;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationInfoParamEnhancer implements NgfwParamEnhancer {

    @Override
    public <T extends RepositoryParam> T enhance(T requestContext) {
        Authentication authentication = requestContext.getHttpAuthenticationDetail().getAuthentication();

        // The instanceof check also rejects a null authentication, so anonymous or other kinds of
        // request skip the copy.
        if (authentication instanceof NgfwAccessTokenAuth) {
            NgfwAccessTokenAuth accessTokenAuth = (NgfwAccessTokenAuth) authentication;
            FDMJwsToken fdmJwsToken = accessTokenAuth.getParsedToken();

            requestContext.userName(fdmJwsToken.getUsername());
            requestContext.userNameId(fdmJwsToken.getUserUuid());
            requestContext.userRoleId(fdmJwsToken.getUserRole());
        }

        return requestContext;
    }
}
