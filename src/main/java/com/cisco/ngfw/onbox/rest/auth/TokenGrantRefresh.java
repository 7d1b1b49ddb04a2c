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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Handles the "refresh_token" grant: checks a refresh-token and answers with a new access/refresh
 * pair that keeps the same token-id and one less refresh-count.
 */
@Component
@Profile({"production", "dev", "cloudmgr"})
public class TokenGrantRefresh implements TokenGranter {
    private static Logger logger = LoggerFactory.getLogger(TokenGrantRefresh.class);

    @Autowired
    FDMJwtBuilder jwtBuilder;

    @Autowired
    OAuthTokenRepository oAuthTokenRepository;

    // Clock skew in milliseconds allowed when checking the refresh token's
    // issuedAt date against the token repository.
    protected @Value("${oauth.refresh.issued.at.clock.skew.millis:3000}") int refreshTokenIssuedAtClockSkewMillis = 3000;

    @Override
    public void process(Map<String, Object> requestBody, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        logger.debug("Refresh grant, process() - Starts");
        // Any failure in authenticate surfaces as BadCredentialsException before anything is
        // written, so the response stays untouched on a rejected grant.
        AccessTokenResult result = authenticate(requestBody);
        HttpJsonUtils.writeJsonObjectToResponse(response, result);
    }

    @Override
    public boolean supports(String grantType) {
        // Exact, case-sensitive match, while getGrantFromRequest compares the body's grant_type
        // ignoring case.
        return "refresh_token".equals(grantType);
    }

    /**
     * Validate the refresh-token carried in the POST request body. If the
     * refresh-token is invalid, a {@link BadCredentialsException} is thrown.
     * If the refresh-token is valid, a new token is created carrying the
     * claims of the refresh-token such as token-id, token origin, user
     * information and the refresh count. <BR>
     * Following checks are done to ensure the refresh-token is valid -
     * <ol>
     * <li>Parse the refresh-token and make sure the signature, expiry and basic
     * format are correct.</li>
     * <li>Verify that the refresh-token has not been revoked or become obsolete</li>
     * <li>Verify that the refresh-count is non-zero. When refresh-count is 0,
     * this refresh-token can no longer be used to generate new tokens.</li>
     * </ol>
     * <P>
     * The refresh-count of the new token is the refresh-count of the
     * refresh-token decremented by one (1). The new token is then recorded in
     * the token repository according to its origin.
     * 
     * @param requestParamMap
     *            The POST request
     * @return an instance of
     *         {@link com.cisco.ngfw.onbox.rest.auth.AccessTokenResult}
     * @throws BadCredentialsException
     *             when the request or the refresh-token is invalid.
     */
    protected AccessTokenResult authenticate(Map<String, Object> requestParamMap) {
        RefreshTokenGrant refreshGrant = getGrantFromRequest(requestParamMap);

        FDMJwsToken refreshToken;
        try {
            // The second argument is true here and false when the new access token is re-parsed
            // below, so it marks which kind of token is being checked.
            refreshToken = jwtBuilder.parseAndValidateJwsToken(refreshGrant.getRefreshToken(), true, null);
        } catch (ExpiredJwtException expex) {
            logger.error("The refresh token has expired: {}", expex.getMessage());
            // Expiry is caught first so the cause is kept and the message names it; every other
            // parse failure goes to the generic branch.
            throw new BadCredentialsException("The refresh-token has expired", expex);
        } catch (Exception e) {
            logger.error("Got exception parsing and validating refresh-token: ", e);
            // Only the message is kept here, not the cause, so callers see the error text alone.
            throw new BadCredentialsException("Invalid refresh-token: " + e.getMessage());
        }

        // if its password-granted, check not expired and not revoked
        if (refreshToken.isPasswordGranted() && !oAuthTokenRepository.isActivePasswordToken(refreshToken.getId(),
                refreshToken.getIssuedAt(), refreshTokenIssuedAtClockSkewMillis)) {
            logger.error("Password token has been either revoked or obsolete");
            throw new BadCredentialsException("Cannot refresh a password-token with a revoked or obsolete refresh token");
        }
        // if its custom-granted, check not revoked.
        if (refreshToken.isCustomGranted() && !oAuthTokenRepository.isValidCustomToken(refreshToken.getId(),
                refreshToken.getIssuedAt(), refreshTokenIssuedAtClockSkewMillis)) {
            logger.error("Custom token has been either revoked or obsolete");
            throw new BadCredentialsException("Cannot refresh custom-token with a revoked or obsolete refresh token");
        }

        // Check if Refresh Count is not 0.
        if (refreshToken.getRefreshCount().intValue() == 0) {
            logger.error("Claim refreshCount in the refresh-token is 0!");
            throw new BadCredentialsException("Re-generating token is not allowed with the given refresh-token");
        }

        // The new params reuse the refresh-token's id and keep its original lifetimes measured
        // from now, with the refresh-count one lower, e.g. 3 becomes 2.
        TokenParams tokenParams = TokenParams.newTokenParams(refreshToken);
        AccessTokenResult result = jwtBuilder.generateAccessTokenResult(tokenParams);
        // The just-issued token is parsed back only to read its claims for the repository record.
        FDMJwsToken jws = jwtBuilder.parseAndValidateJwsToken(result.getAccessToken(), false, null);

        // A token that is neither custom- nor password-granted is still returned but is recorded
        // nowhere.
        if (refreshToken.isCustomGranted())
            oAuthTokenRepository.refreshCustomToken(jws.getId(), jws.getSubject(), jws.getIssuedAt(),
                    jws.getAccessTokenExpiresAt(), jws.getRefreshTokenExpiresAt(), jws.getUserUuid(), jws.getUserRole(),
                    jws.getUsername());
        else if (refreshToken.isPasswordGranted())
            oAuthTokenRepository.refreshPasswordToken(jws.getId(), jws.getSubject(), jws.getIssuedAt(),
                    jws.getAccessTokenExpiresAt(), jws.getRefreshTokenExpiresAt(), jws.getUserUuid(), jws.getUserRole(),
                    jws.getUsername());
        return result;
    }

    /**
     * Convert the request parameter Map into a RefreshTokenGrant POJO,
     * validating various fields along the way.
     * 
     * @param requestParamMap
     *            POST request param map
     * @return Instances of RefreshTokenGrant
     */
    private RefreshTokenGrant getGrantFromRequest(Map<String, Object> requestParamMap) {
        RefreshTokenGrant rfGrant;
        try {
            rfGrant = HttpJsonUtils.getJsonObjectFromParamMap(requestParamMap, RefreshTokenGrant.class);
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error("Failed to de-serialize grant JSON object", e);
            throw new BadCredentialsException("Invalid grant object");
        }

        // Case is ignored here, so "REFRESH_TOKEN" passes even though supports() would not pick
        // this class for it.
        if (!"refresh_token".equalsIgnoreCase(rfGrant.getGrantType())) {
            logger.error("Invalid grant_type: {}", rfGrant.getGrantType());
            throw new BadCredentialsException("Invalid grant_type: " + rfGrant.getGrantType());
        }

        // Null and "" are both rejected.
        if (StringUtils.isEmpty(rfGrant.getRefreshToken())) {
            logger.error("Field refresh_token is empty in json request");
            throw new BadCredentialsException("Field refresh_token is empty in json request");
        }
        return rfGrant;
    }
}
