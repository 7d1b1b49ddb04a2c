/*
 * Exchanges a still-active password-granted access token of an admin user for a new 'custom'
 * access token whose lifetime, subject and refresh count come from the request. process passes the
 * configured limits to authenticate, which first calls getGrantFromRequest to deserialize and
 * range-check the body. It then validates the presented token with the JWT builder and the token
 * repository, checks role and identity source, and builds TokenParams, optionally passed through
 * an enhancer. Finally it generates the token and records it in the repository. Rejections are
 * thrown as BadCredentialsException or InsufficientAuthorizationException.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.repositories.OAuthTokenRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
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
 * Handles the 'custom_token' grant: the holder of an active password-granted access-token of a local admin user
 * can obtain a 'custom' access-token with a requested lifetime, subject and refresh count.
 *
 * General design of 'custom' grant:
 *
 * 1. It has an expiration date. The requested access and refresh lifetimes are bounded by configured maximums.
 * 2. It has a refresh count field which indicates the number of times that the access-token can be refreshed.
 */
@Component
@Profile({"production", "dev", "cloudmgr"})
public class TokenGrantCustom implements TokenGranter {

    private static Logger logger = LoggerFactory.getLogger(TokenGrantCustom.class);

    // Limit in minutes; getGrantFromRequest multiplies it by 60 and compares it to the requested
    // seconds, so the default 525600 allows up to 31,536,000 seconds. The field initializer
    // matters only when Spring does not inject the property.
    @Value("${ngfw.security.max.custom.access.token.expiry.in.minutes:525600}")  // default to 1 year
    private int maxCustomAccessTokenExpiryInMinutes = 525600;  //1 year

    // Also in minutes: the default 568800 times 60 allows a refresh lifetime of up to 34,128,000
    // seconds.
    @Value("${ngfw.security.max.custom.refresh.token.expiry.in.minutes:568800}")  // default to 13 months
    private int maxCustomRefreshTokenExpiryInMinutes = 568800;  // 13 months

    @Value("${ngfw.security.token.issuer.id:Cisco-FDM}")
    private String tokenIssuer = "Cisco-FDM"; // default

    @Autowired
    private FDMJwtBuilder jwtBuilder;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private OAuthTokenRepository oAuthTokenRepository;

    // Has no default in the placeholder; it is compared case-insensitively with the role claim of
    // the presented token.
    @Value("${fdm.authority.userrole.name.admin}")
    private String roleAdmin;

    // Optional bean; when none exists this stays null and the token parameters are used unchanged.
    @Autowired(required = false)
    private TokenParamsEnhancer tokenParamsEnhancer;

    @Override
    public void process(Map<String, Object> requestBody, HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException {
        logger.debug("Custom grant, process() - Starts");
        // The result is serialized to the response only on success; any exception from
        // authenticate propagates before anything is written.
        AccessTokenResult result = authenticate(requestBody, tokenIssuer, maxCustomAccessTokenExpiryInMinutes,
                maxCustomRefreshTokenExpiryInMinutes);
        HttpJsonUtils.writeJsonObjectToResponse(response, result);
    }

    @Override
    public boolean supports(String grantType) {
        // Exact, case-sensitive match, while getGrantFromRequest later compares the body's
        // grant_type case-insensitively.
        return "custom_token".equals(grantType);
    }

    // Takes the issuer and limits as arguments rather than reading the fields, so callers choose
    // the bounds.
    protected AccessTokenResult authenticate(Map<String, Object> requestParamMap, String tokenIssuer, int customTokenExpireMinutesMax,
                                             int customRefreshTokenExpireMinutesMax) {

        CustomTokenGrant customGrant = getGrantFromRequest(requestParamMap, customTokenExpireMinutesMax,  customRefreshTokenExpireMinutesMax);
        //
        // Check if the password access-token in the customGrant is expired or invalid
        //
        FDMJwsToken accessToken;
        try {
            // Expiry gets its own message; any other parse or validation failure is wrapped with
            // the original message.
            accessToken = jwtBuilder.parseAndValidateJwsToken(customGrant.getAccessToken(), false, "password");
        }
        catch (ExpiredJwtException expex) {
            logger.error("The password access-token has expired: {}", expex.getMessage());
            throw new BadCredentialsException("The access-token has expired", expex);
        }
        catch (Exception e) {
            logger.error( "Got exception parsing and validating access-token: ", e );
            throw new BadCredentialsException("Invalid access token: " + e.getMessage());
        }
        // A token that parses and validates is still refused unless the repository reports it
        // active for this id and issue time.
        if (!oAuthTokenRepository.isActivePasswordToken(accessToken.getId(), accessToken.getIssuedAt(), 0L)) {
            logger.error("Password-granted access-token either has been revoked or is absolete");
            throw new BadCredentialsException("Cannot use a revoked password-granted access-token");
        }
        //
        // Only an admin user from the local identity source may create a custom token
        //
        User user = userRepository.getObjectByUuid(accessToken.getUserUuid(), new RepositoryParam().userName(""));
        // Both conditions must hold: an admin role claim and a user whose identity source id
        // equals this fixed id, ignoring case.
        if ( roleAdmin.equalsIgnoreCase(accessToken.getUserRole())
                && "e3e74c32-3c03-11e8-983b-95c21a1b6da9".equalsIgnoreCase(user.getIdentitySourceId())) {

            // Lifetimes were validated in seconds, hence the SECOND unit; "custom" is passed as
            // the token's grant type.
            TokenParams tokenParams = TokenParams.newTokenParams(customGrant.getDesiredExpiresIn(),
                    customGrant.getDesiredRefreshExpiresIn(), tokenIssuer, TokenParams.TimeUnit.SECOND, "custom");

            tokenParams.subject(customGrant.getDesiredSubject())
                    .refreshCount(customGrant.getDesiredRefreshCount());
            tokenParams.userRole(accessToken.getUserRole());
            tokenParams.userUuid(accessToken.getUserUuid());
            tokenParams.username(user.getName());
            // The enhancer may return a different object, so tokenParams is reassigned from its
            // result.
            if ( tokenParamsEnhancer != null ) {
                AuthenticationContext context = new AuthenticationContext(user.getName(),user.getPassword());
                context.setAuthenticationStatus(AuthenticationStatus.SUCCESSFUL);
                context.setUser(user);
                context.setUserRole(accessToken.getUserRole());
                tokenParams = tokenParamsEnhancer.enhance(tokenParams,context);
            }

            // Generate the final access token
            AccessTokenResult result = jwtBuilder.generateAccessTokenResult(tokenParams);
            // Record the generated token in the token repository
            // under the ID from the generated token.
            FDMJwsToken jws = jwtBuilder.parseAndValidateJwsToken(result.getAccessToken(), false, null);
            // Fields are read back from the parsed token rather than from tokenParams, so the
            // stored record matches what the issued token actually carries, including any enhancer
            // changes.
            oAuthTokenRepository.newCustomToken(jws.getId(),
                    jws.getSubject(),
                    jws.getIssuedAt(),
                    jws.getAccessTokenExpiresAt(),
                    jws.getRefreshTokenExpiresAt(),
                    jws.getUserUuid(), jws.getUserRole(),jws.getUsername());
            return result;
        } else {

            // The error text is looked up by message key and the same text is logged and thrown.
            String msg = new MessageData("AAA.unauthorizedUserCustomTokenCreation").getMessage();

            logger.error(msg);

            throw new InsufficientAuthorizationException(msg);
        }
    }

    private CustomTokenGrant getGrantFromRequest(Map<String, Object> requestParamMap,
                                                 int customTokenExpireMinutesMax, int customRefreshTokenExpireMinutesMax) {
        CustomTokenGrant customGrant;
        try {
            // Deserialization failures from instantiating the grant class are turned into a
            // credentials error.
            customGrant = HttpJsonUtils.getJsonObjectFromParamMap(requestParamMap, CustomTokenGrant.class);
        }
        catch (InstantiationException | IllegalAccessException e) {
            logger.error("Failed to de-serialize grant JSON object", e);
            throw new BadCredentialsException("Failed to de-serialize grant object");
        }
        // Rechecks the grant type inside the body itself, independent of how the granter was
        // selected.
        if (!"custom_token".equalsIgnoreCase(customGrant.getGrantType())) {
            logger.error("Invalid grant_type: {}", customGrant.getGrantType());
            throw new BadCredentialsException("Invalid grant_type: " + customGrant.getGrantType());
        }

        if (StringUtils.isEmpty(customGrant.getAccessToken())) {
            logger.error("Field access_token is empty in json request");
            throw new BadCredentialsException("Field access_token is empty in json request");
        }

        // Zero or negative lifetimes are refused; for example 3600 passes, while 0 or -5 fails
        // here.
        if (customGrant.getDesiredExpiresIn() <= 0) {
            throw new BadCredentialsException("Field desired_expires_in is invalid: " + customGrant.getDesiredExpiresIn());
        }
        // With the default limit, 40,000,000 seconds fails because it exceeds 525600 * 60 =
        // 31,536,000.
        if (customGrant.getDesiredExpiresIn() > customTokenExpireMinutesMax * 60) {
            throw new BadCredentialsException("Field desired_expires_in is too large: " + customGrant.getDesiredExpiresIn());
        }
        if (customGrant.getDesiredRefreshExpiresIn() <= 0) {
            throw new BadCredentialsException("Field desired_refresh_expires_in is invalid: " + customGrant.getDesiredRefreshExpiresIn());
        }
        if (customGrant.getDesiredRefreshExpiresIn() > customRefreshTokenExpireMinutesMax * 60) {
            throw new BadCredentialsException("Field desired_refresh_expires_in is too large: " + customGrant.getDesiredRefreshExpiresIn());
        }
        // Only a warning: a refresh lifetime at or below the access lifetime, such as 600 against
        // 3600, is still accepted.
        if (customGrant.getDesiredRefreshExpiresIn() <= customGrant.getDesiredExpiresIn()) {
            logger.warn("Field desired_refresh_expires_in ( {} ) is <= field desired_expires_in ( {} )",
                    customGrant.getDesiredRefreshExpiresIn(), customGrant.getDesiredExpiresIn());
        }

        if (StringUtils.isEmpty(customGrant.getDesiredSubject())) {
            logger.error("Field desired_subject is empty in json request");
            throw new BadCredentialsException("Field desired_subject is empty in json request");
        }

        // Zero is accepted; only negative counts are refused.
        if (customGrant.getDesiredRefreshCount() < 0) {
            logger.error("Invalid desired_refresh_count: {}", customGrant.getDesiredRefreshCount());
            throw new BadCredentialsException("Invalid desired_refresh_count " + customGrant.getDesiredRefreshCount());
        }
        return customGrant;
    }

}
