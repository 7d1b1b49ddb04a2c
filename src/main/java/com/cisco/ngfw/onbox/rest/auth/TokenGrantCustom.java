/*
 * Handles the custom_token grant: an admin presents a still-valid password-granted access token
 * and gets a new token pair whose lifetimes, subject and refresh count come from the request.
 * Request fields are checked first. The presented token is then verified by signature, by grant
 * type and by an active record in the OAuth token repository. Next comes a check that the token's
 * user has the admin role, belongs to a fixed identity source and matches the stored user. Only
 * then is the new token built, optionally enhanced, issued and recorded. Bad input or bad tokens
 * raise BadCredentialsException, and a user who fails the admin check raises
 * InsufficientAuthorizationException.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.StartupTasks;
import com.cisco.ngfw.onbox.backend.repositories.OAuthTokenRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.InsufficientAuthorizationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;
import com.cisco.ngfw.onbox.models.User;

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
 * Custom token grant type that reissues FDMJwsToken for admin user given the <br>
 * admin's current (partial)token.
 */
@Component
@Profile({ "production", "dev", "cloudmgr" })
public class TokenGrantCustom implements TokenGranter {
    private static Logger logger = LoggerFactory.getLogger(TokenGrantCustom.class);

    // Spring replaces the field initializer with the property value when it injects it. 525600
    // minutes equals 60 * 24 * 365, so both defaults agree.
    @Value("${ngfw.security.max.custom.access.token.expiry.in.minutes:525600}")
    private int maxCustomAccessTokenExpiryInMinutes = 60 * 24 * 365; // 1 year by default

    // 568800 minutes is 60 * 24 * 395, matching the initializer.
    @Value("${ngfw.security.max.custom.refresh.token.expiry.in.minutes:568800}") // 1 year + 30 days by default
    private int maxCustomRefreshTokenExpiryInMinutes = 60 * 24 * (365 + 30);

    @Value("${ngfw.security.token.issuer.id:Cisco-FDM}")
    private String tokenIssuer = "Cisco-FDM";

    @Autowired
    private FDMJwtBuilder jwtBuilder;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    NGFWCache ngfwCache;

    @Autowired
    private OAuthTokenRepository oAuthTokenRepository;

    @Value("${fdm.authority.userrole.name.admin}")
    private String roleAdmin;

    @Autowired(required = false)
    private TokenParamsEnhancer tokenParamsEnhancer;

    @Override
    public void process(Map<String, Object> requestBody, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        logger.debug("Custom grant, process() - Starts");

        // The configured maxima are passed in as arguments, so authenticate can be called with
        // other limits.
        AccessTokenResult result = authenticate(requestBody, tokenIssuer, maxCustomAccessTokenExpiryInMinutes,
                maxCustomRefreshTokenExpiryInMinutes);
        HttpJsonUtils.writeJsonObjectToResponse(response, result);
    }

    @Override
    public boolean supports(String grantType) {
        // Exact, case-sensitive match here, while getGrantFromRequest compares the body's
        // grant_type ignoring case.
        return "custom_token".equals(grantType);
    }

    protected AccessTokenResult authenticate(Map<String, Object> requestParamMap, String tokenIssuer,
            int customTokenExpireMinutesMax, int customRefreshTokenExpireMinutesMax) {
        CustomTokenGrant customGrant = getGrantFromRequest(requestParamMap, customTokenExpireMinutesMax,
                customRefreshTokenExpireMinutesMax);

        // Parse and validate JWT access-token:
        FDMJwsToken tokenObj;
        try {
            // Requires the presented token to come from the password grant, so a token issued by
            // this custom grant cannot itself be exchanged. The later call with null skips this
            // check.
            tokenObj = jwtBuilder.parseAndValidateJwsToken(customGrant.getAccessToken(), false,
                    "password");
        } catch (ExpiredJwtException expex) { // Check first, since it's of type IllegalArgumentException or JwtException
            logger.error("The password access-token has expired: {}", expex.getMessage());
            throw new BadCredentialsException("The access-token has expired", expex);
        } catch (Exception e) {
            logger.error("Got exception parsing and validating access-token: ", e);
            // Any other failure is wrapped, but unlike the expiry case only the message is kept,
            // not the cause.
            throw new BadCredentialsException("Invalid access token: " + e.getMessage());
        }

        // Check that we have an unrevoked and valid entry in OAuth repository for the password access-token:
        if (!oAuthTokenRepository.isActivePasswordToken(tokenObj.getId(), tokenObj.getIssuedAt(), 0)) {
            // Reached when the token's id and issue time are not active in the repository, so a
            // token with a valid signature whose password record has been revoked cannot be
            // exchanged.
            logger.error("Password-granted access-token either has been revoked or is absolete");
            throw new BadCredentialsException("Cannot use a revoked password-granted access-token");
        }

        // Check that original token's user is 'admin' and
        // comes from the expected identity source.
        User user = null;
        // Until the startup tasks finish, the user comes from the cache under the key "user"
        // instead of the repository.
        if (!StartupTasks.done()) {
            user = (User) ngfwCache.getKey("user");
        } else {
            user = userRepository.getObjectByUuid(tokenObj.getUserUuid(), new RepositoryParam().userName(""));
        }

        // All three conditions must hold: the admin role claim (case-insensitive), the user's
        // identity source equal to the fixed id, and the stored user's uuid matching the token's.
        // A token for one user therefore cannot mint a token for another.
        if (roleAdmin.equalsIgnoreCase(tokenObj.getUserRole())
                && "e3e74c32-3c03-11e8-983b-95c21a1b6da9".equalsIgnoreCase(user.getIdentitySourceId())
                && user.getUuid().equalsIgnoreCase(tokenObj.getUserUuid())) {
            // The desired lifetimes are in seconds, hence TimeUnit.SECOND; for example, 3600 gives
            // a one-hour access token. The new token's grant type is recorded as custom.
            TokenParams tokenParams = TokenParams
                    .newTokenParams(customGrant.getDesiredExpiresIn(),
                            customGrant.getDesiredRefreshExpiresIn(),
                            tokenIssuer, TokenParams.TimeUnit.SECOND,
                            "custom");
            tokenParams.subject(customGrant.getDesiredSubject())
                    .refreshCount(customGrant.getDesiredRefreshCount());

            // Role and uuid are copied from the presented token, while the username comes from the
            // stored user.
            tokenParams.userRole(tokenObj.getUserRole());
            tokenParams.userUuid(tokenObj.getUserUuid());
            tokenParams.username(user.getName());

            // No password is checked in this grant, so the enhancer receives a context built as if
            // the user had just logged in successfully.
            if (tokenParamsEnhancer != null) {
                AuthenticationContext context = new AuthenticationContext(user.getName(), user.getPassword());
                context.setAuthenticationStatus(AuthenticationStatus.SUCCESSFUL);
                context.setUser(user);
                context.setUserRole(tokenObj.getUserRole());

                tokenParams = tokenParamsEnhancer.enhance(tokenParams, context);
            }

            AccessTokenResult result = jwtBuilder.generateAccessTokenResult(tokenParams);

            // The issued token is parsed back to read its id, timestamps and claims for the
            // repository record.
            FDMJwsToken jws = jwtBuilder.parseAndValidateJwsToken(result.getAccessToken(), false, null /* No grant type check */);
            oAuthTokenRepository.newCustomToken(jws.getId(), jws.getSubject(), jws.getIssuedAt(),
                    jws.getAccessTokenExpiresAt(), jws.getRefreshTokenExpiresAt(), jws.getUserUuid(), jws.getUserRole(), jws.getUsername());
            return result;
        }

        // Reached whenever any of the three admin checks fails.
        String msg = new MessageData("AAA.unauthorizedUserCustomTokenCreation").getMessage();
        logger.error(msg);
        throw new InsufficientAuthorizationException(msg);
    }

    private CustomTokenGrant getGrantFromRequest(Map<String, Object> requestParamMap, int customTokenExpireMinutesMax,
            int customRefreshTokenExpireMinutesMax) {
        CustomTokenGrant customGrant;

        try {
            customGrant = HttpJsonUtils.getJsonObjectFromParamMap(requestParamMap, CustomTokenGrant.class);
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error("Failed to de-serialize grant JSON object", e);
            throw new BadCredentialsException("Failed to de-serialize grant object");
        }

        // Compared ignoring case, so CUSTOM_TOKEN passes here.
        if (!"custom_token".equalsIgnoreCase(customGrant.getGrantType())) {
            logger.error("Invalid grant_type: {}", customGrant.getGrantType());
            throw new BadCredentialsException("Invalid grant_type: " + customGrant.getGrantType());
        }

        if (StringUtils.isEmpty(customGrant.getAccessToken())) {
            logger.error("Field access_token is empty in json request");
            throw new BadCredentialsException("Field access_token is empty in json request");
        }

        if (customGrant.getDesiredExpiresIn() <= 0) {
            throw new BadCredentialsException(
                    "Field desired_expires_in is invalid: " + customGrant.getDesiredExpiresIn());
        }

        // Seconds are compared with minutes * 60. With the default 525600 minutes the ceiling is
        // 31536000 seconds, so 31536001 is rejected.
        if (customGrant.getDesiredExpiresIn() > (customTokenExpireMinutesMax * 60)) { // Convert minutes to seconds
            throw new BadCredentialsException(
                    "Field desired_expires_in is too large: " + customGrant.getDesiredExpiresIn());
        }

        if (customGrant.getDesiredRefreshExpiresIn() <= 0) {
            throw new BadCredentialsException(
                    "Field desired_refresh_expires_in is invalid: " + customGrant.getDesiredRefreshExpiresIn());
        }

        // With the default 568800 minutes the ceiling is 568800 * 60 = 34128000 seconds.
        if (customGrant.getDesiredRefreshExpiresIn() > (customRefreshTokenExpireMinutesMax * 60)) {
            throw new BadCredentialsException( // Convert minutes to seconds
                    "Field desired_refresh_expires_in is too large: " + customGrant.getDesiredRefreshExpiresIn());
        }

        // Only a warning: a refresh lifetime shorter than or equal to the access lifetime is still
        // issued.
        if (customGrant.getDesiredRefreshExpiresIn() <= customGrant.getDesiredExpiresIn()) {
            logger.warn("Field desired_refresh_expires_in ( {} ) is <= field desired_expires_in ( {} )",
                    customGrant.getDesiredRefreshExpiresIn(), customGrant.getDesiredExpiresIn());
        }

        if (StringUtils.isEmpty(customGrant.getDesiredSubject())) {
            logger.error("Field desired_subject is empty in json request");
            throw new BadCredentialsException("Field desired_subject is empty in json request");
        }

        // Zero is accepted; only negative counts are rejected.
        if (customGrant.getDesiredRefreshCount() < 0) {
            logger.error("Invalid desired_refresh_count: {}", customGrant.getDesiredRefreshCount());
            throw new BadCredentialsException("Invalid desired_refresh_count " + customGrant.getDesiredRefreshCount());
        }

        return customGrant;
    }

}
