package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.repositories.OAuthTokenRepository;

import io.jsonwebtoken.ExpiredJwtException;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Implements the logic to revoke one of the JWS tokens (access/refresh tokens)
 * given an access token. The token to revoke is specified in the POST request
 * body.
 */
@Component
@Profile({"production", "dev", "cloudmgr"})
public class TokenGrantRevoke implements TokenGranter {
    // Handles the "revoke_token" grant: checks the caller's access-token, finds its user name when
    // it can, then passes the actual revoke to TokenRevokeService.
    private static Logger logger = LoggerFactory.getLogger(TokenGrantRevoke.class);

    @Autowired
    private FDMJwtBuilder jwtBuilder;

    @Autowired
    private OAuthTokenRepository oAuthTokenRepository;

    // Lazy so the provider is resolved on first use rather than when this bean is built.
    @Lazy
    @Autowired
    private NgfwAccessTokenAuthProvider ngfwAccessTokenAuthProvider;

    @Autowired
    private TokenRevokeService tokenRevokeService;

    @Override
    public void process(Map<String, Object> requestBody, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        logger.debug("Revoke grant, process() - Starts");
        RevokeTokenGrant revokeGrant = authenticate(requestBody);
        // May be null when the access-token has expired or was already revoked; the revoke still
        // goes ahead.
        String userName = getUserName(revokeGrant.getAccessToken());

        tokenRevokeService.revokeToken(revokeGrant, userName, request.getRemoteAddr(), response);
    }

    @Override
    public boolean supports(String grantType) {
        return "revoke_token".equals(grantType);
    }

    private String getUserName(String accessToken) {

        String userName = null;
        // The catches below let expired or revoked access tokens through so a user can still
        // revoke with them; any other denial is rethrown.
        Authentication authentication = new NgfwAccessTokenAuth(accessToken);
        try {
            authentication = ngfwAccessTokenAuthProvider.authenticate(authentication);
            userName = authentication.getName();

        } catch (TokenAuthDeniedException e) {
            // Only an expiry cause is tolerated; other denials stop the revoke.
            if (!(e.getCause() instanceof ExpiredJwtException)) {
                logger.error("Error authenticating token: " + e.getMessage());
                throw e;
            }
            logger.info("Access token validation failed. Proceed to revoke: " + e.getMessage());
        } catch (RevokedTokenException e) {
            logger.info("Access token has been revoked. Proceed to revoke token: " + e.getMessage());
        }

        return userName;
    }

    /**
     * Validate the revoke-token request carried in the POST request body. The
     * access-token specified in the grant is parsed and validated; an expired
     * access-token is tolerated, and a revoked or obsolete one is only logged.
     * 
     * @param requestParamMap
     *            The POST request
     * @return an instance of {@link com.cisco.ngfw.onbox.rest.auth.RevokeTokenGrant}
     * @throws BadCredentialsException
     *             when the request or the access-token is invalid.
     */
    private RevokeTokenGrant authenticate(Map<String, Object> requestParamMap) {

        RevokeTokenGrant revokeGrant = getGrantFromRequest(requestParamMap);
        FDMJwsToken accessToken;

        try {
            // "password" limits the check to password-origin access tokens, so a custom token
            // cannot be used as the caller's credential.
            accessToken = jwtBuilder.parseAndValidateJwsToken(revokeGrant.getAccessToken(), false, "password");
        } catch (ExpiredJwtException expex) {
            logger.info("The access-token has expired: {}", expex.getMessage());
            // An expired access token is accepted and skips the repository check below.
            return revokeGrant;
        } catch (Exception e) {
            logger.error("Got exception parsing and validating access-token: ", e);
            throw new BadCredentialsException("Invalid access-token: " + e.getMessage());
        }

        // Zero clock skew here, unlike the configurable skew used on refresh, and the result is
        // only logged, not enforced.
        if (!oAuthTokenRepository.isActivePasswordToken(accessToken.getId(), accessToken.getIssuedAt(), 0L)) {
            logger.info("The access-token is either revoked or obsolete.");
        }

        return revokeGrant;
    }

    /**
     * Convert the request parameter Map into a RevokeTokenGrant POJO, validating
     * various fields along the way.
     * 
     * @param requestParamMap
     *            POST request param map
     * @return Instances of RevokeTokenGrant
     */
    private static RevokeTokenGrant getGrantFromRequest(Map<String, Object> requestParamMap) {
        RevokeTokenGrant revokeGrant;
        try {
            revokeGrant = HttpJsonUtils.getJsonObjectFromParamMap(requestParamMap, RevokeTokenGrant.class);
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error("Failed to de-serialize grant JSON object", e);
            throw new BadCredentialsException("Failed to de-serialize grant object");
        }

        if (!"revoke_token".equalsIgnoreCase(revokeGrant.getGrantType())) {
            logger.error("Invalid grant_type: {}", revokeGrant.getGrantType());
            throw new BadCredentialsException("Invalid grant_type: " + revokeGrant.getGrantType());
        }

        if (StringUtils.isEmpty(revokeGrant.getAccessToken())) {
            logger.error("Field access_token is empty in json request");
            throw new BadCredentialsException("Field access_token is empty in json request");
        }

        // only one of the fields must be part of the request object.
        int numTokFields = 0;

        // Exactly one target field must be set, so TokenRevokeService never has to pick between
        // several targets.
        if (!StringUtils.isEmpty(revokeGrant.getTokenToRevoke()))
            numTokFields++;
        if (!StringUtils.isEmpty(revokeGrant.getCustomTokenIdToRevoke()))
            numTokFields++;
        if (!StringUtils.isEmpty(revokeGrant.getCustomTokenSubjectToRevoke()))
            numTokFields++;

        if (numTokFields != 1) {
            String msg = "You must specify one and only one of the three fields: token_to_revoke, "
                    + "custom_token_id_to_revoke and custom_token_subject_to_revoke";
            logger.error(msg + " - actual number of fields specified is {}", numTokFields);
            throw new BadCredentialsException(msg);
        }

        return revokeGrant;
    }

}
