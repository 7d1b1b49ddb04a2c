/*
 * Carries out a revoke request that TokenGrantRevoke has already validated, choosing one of three
 * paths by which RevokeTokenGrant field is non-empty: a JWS token to revoke, a custom token id, or
 * a custom token subject. Each path matches the caller's access token against the owner of the
 * target token, asks OAuthTokenRepository to revoke, and then writes an HTTP 200 "OK" status
 * message. The two custom paths always do the owner check, but the JWS path does it only when the
 * token to revoke is still active. A parse failure or owner mismatch becomes a
 * BadCredentialsException, and in that case no response body is written here.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.OAuthTokenRepository;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Performs the revoke on FDMJwsTokens grants through {@link TokenGrantRevoke}
 */
@Component
@Profile({"production", "dev", "cloudmgr"})
public class TokenRevokeService {

    // Log entries are filed under TokenGrantRevoke's logger name, so output from both classes
    // shares one category.
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenGrantRevoke.class);

    private static final String OK_MSG = "OK";

    @Autowired
    private FDMJwtBuilder jwtBuilder;

    @Autowired
    private OAuthTokenRepository oAuthTokenRepository;

    /**
     * Invokes one of the revoke grant methods to revoke FDM tokens.
     *
     * @param revokeGrant
     * @param userName
     * @param ipAddress
     * @param httpResponse
     */
    @Audited
    public void revokeToken(RevokeTokenGrant revokeGrant, String userName, String ipAddress, HttpServletResponse httpResponse)
            throws ServletException, IOException {
        // Branches are tried in this order. TokenGrantRevoke.getGrantFromRequest accepts exactly
        // one of the three fields, so only one branch runs. If none were set, nothing would be
        // written to the response.
        if (!StringUtils.isEmpty(revokeGrant.getTokenToRevoke())) {
            processRevokeJwsToken(revokeGrant, httpResponse, ipAddress);

        } else if (!StringUtils.isEmpty(revokeGrant.getCustomTokenIdToRevoke())) {
            processRevokeCustomTokenId(revokeGrant, httpResponse);

        } else if (!StringUtils.isEmpty(revokeGrant.getCustomTokenSubjectToRevoke())) {
            processRevokeCustomTokenSubject(revokeGrant, httpResponse);
        }
    }

    /**
     * Revoke tokens given the token to revoke in the JWS format.
     *
     * @param revokeGrant
     * @param httpResponse
     * @param sourceIp
     * @throws ServletException
     * @throws IOException
     */
    private void processRevokeJwsToken(RevokeTokenGrant revokeGrant, HttpServletResponse httpResponse, String sourceIp)
            throws ServletException, IOException {

        // Both tokens start as null because they are assigned inside the try. jwsAccessToken stays
        // null unless the token to revoke is found active.
        FDMJwsToken jwsToRevoke = null;
        FDMJwsToken jwsAccessToken = null;
        boolean isAccessTokenValid;

        try {
            // The extra arguments are both null here, whereas the access token below is parsed
            // with false and "password".
            jwsToRevoke =  jwtBuilder.parseAndValidateJwsToken(revokeGrant.getTokenToRevoke(), null, null);
            // A skew of 0L gives no clock tolerance, unlike the configurable skew used when
            // refreshing.
            isAccessTokenValid = oAuthTokenRepository.isActivePasswordToken(revokeGrant.getTokenToRevoke(),
                    jwsToRevoke.getIssuedAt(), 0L);

            // The access token is parsed only for an active target. Otherwise the owner check
            // below is skipped and the target's own username is used.
            if (isAccessTokenValid) {
                LOGGER.info("Access token is still valid. Proceed to parse it.");
                jwsAccessToken = jwtBuilder.parseAndValidateJwsToken(revokeGrant.getAccessToken(), false,
                        "password");
            }

            LOGGER.debug("Parsed token-to-revoke: {}", jwtBuilder.asString(jwsToRevoke.getJws()));
        } catch (Exception e) {
            LOGGER.error("Got exception parsing and validating token-to-revoke: ", e);
            throw new BadCredentialsException("Invalid token-to-revoke: " + e.getMessage());
        }

        // This username is recorded with a password-token revocation. It is replaced by the
        // caller's username whenever the access token was parsed.
        String userNameToRevoke = jwsToRevoke.getUsername();
        if (isAccessTokenValid) {
            userNameToRevoke = jwsAccessToken.getUsername();

            // just compare the user ids from the access token and the token to revoke
            if (!jwsToRevoke.getUserUuid().equalsIgnoreCase(jwsAccessToken.getUserUuid())) {
                LOGGER.error("Access token user id does not have same user id as token to revoke");
                throw new BadCredentialsException("Token cannot be revoked by user " + jwsAccessToken.getSubject());
            }
        }

        // A custom-granted token is revoked both by its id and by its subject, with the source IP
        // passed to the subject call. A password token is revoked by id with the username and IP.
        // Any other origin raises IllegalStateException rather than BadCredentialsException.
        if (jwsToRevoke.isCustomGranted()) {
            oAuthTokenRepository.revokeCustomTokenId(jwsToRevoke.getId());
            oAuthTokenRepository.revokeCustomTokenSubject(jwsToRevoke.getSubject(), sourceIp);
        } else if (jwsToRevoke.isPasswordGranted()) {
            oAuthTokenRepository.revokePasswordToken(jwsToRevoke.getId(), userNameToRevoke, sourceIp);
        } else {
            throw new IllegalStateException("Unknown token origin - " + jwsToRevoke.getTokenOrigin());
        }

        // The OK response is sent only after the repository calls return without throwing.
        HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_OK, OK_MSG);
    }

    /**
     * Revoke tokens given the custom token id.
     * 
     * @param revokeGrant
     * @param httpResponse
     * @throws ServletException
     * @throws IOException
     */
    private void processRevokeCustomTokenId(RevokeTokenGrant revokeGrant, HttpServletResponse httpResponse)
            throws ServletException, IOException {

        FDMJwsToken jwsAccessToken = null;

        try {
            // Here the access token is always parsed, and any exception, including expiry, is
            // rejected. This differs from TokenGrantRevoke.authenticate, which lets an expired
            // access token through.
            jwsAccessToken = jwtBuilder.parseAndValidateJwsToken(revokeGrant.getAccessToken(), false,
                    "password");

        } catch (Exception e) {
            LOGGER.error("Got exception parsing and validating access-token: ", e);
            throw new BadCredentialsException("Invalid access-token: " + e.getMessage());
        }

        // compare the access token's user id with the owner of the token to revoke
        boolean hasSameUserUuid =
                oAuthTokenRepository.compareTokenUserInformation(jwsAccessToken.getUserUuid(),
                        revokeGrant.getCustomTokenIdToRevoke(), false);

        if (hasSameUserUuid) {
            oAuthTokenRepository.revokeCustomTokenId(revokeGrant.getCustomTokenIdToRevoke());
            HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_OK, OK_MSG);

        } else {
            LOGGER.error("Access token user id does not have same user id as token to revoke");
            throw new BadCredentialsException("Token cannot be revoked by user " + jwsAccessToken.getSubject());
        }
    }

    /**
     * Revoke tokens given the custom token subject.
     *
     * @param revokeGrant
     * @param httpResponse
     * @throws ServletException
     * @throws IOException
     */
    private void processRevokeCustomTokenSubject(RevokeTokenGrant revokeGrant, HttpServletResponse httpResponse)
            throws ServletException, IOException {

        FDMJwsToken jwsAccessToken = null;

        try {
            jwsAccessToken = jwtBuilder.parseAndValidateJwsToken(revokeGrant.getAccessToken(), false,
                    "password");
        } catch (Exception e) {
            LOGGER.error("Got exception parsing and validating access-token: ", e);
            throw new BadCredentialsException("Invalid access-token: " + e.getMessage());
        }

        // compare the access token's user id with the owner of the token to revoke
        boolean hasSameUserUuid =
                oAuthTokenRepository.compareTokenUserInformation(jwsAccessToken.getUserUuid(),
                        revokeGrant.getCustomTokenSubjectToRevoke(), true);

        if (hasSameUserUuid) {
            // The second argument is an empty string, whereas the JWS path passes the request's
            // source IP.
            oAuthTokenRepository.revokeCustomTokenSubject(revokeGrant.getCustomTokenSubjectToRevoke(), "");
            HttpJsonUtils.sendStatusMessageResponse(httpResponse, HttpServletResponse.SC_OK, OK_MSG);

        } else {
            LOGGER.error("Access token user id does not have same user id as token to revoke");
            throw new BadCredentialsException("Token cannot be revoked by user " + jwsAccessToken.getSubject());
        }
    }


}
