/*
 * Handles the password grant: parses the username and password from the JSON body, authenticates
 * them through the injected NgfwAuthenticationManager, and issues an access and refresh token pair
 * for the authenticated user. Lifetimes come from configuration in minutes, 30 and 40 by default,
 * and the refresh count is set to -1. After issuing, the access token is parsed back and recorded
 * as a password token in the OAuth token repository, which is the record the custom_token grant
 * later checks for. The result is then written to the response as JSON.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.repositories.OAuthTokenRepository;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.EncryptedString;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

/** AAA token-granter. Authenticates the Actor using provided credentials. If successful,
 * an AAA token is issued.
 */
@Component
@Profile({ "production", "dev", "cloudmgr" })
public class TokenGrantPassword implements TokenGranter {
    private static Logger logger = LoggerFactory.getLogger(TokenGrantPassword.class);

    // Spring property values override these initializers; the defaults match.
    @Value("${ngfw.security.access.token.expiry.in.minutes:30}") // 30 minutes by default
    private int accessTokenExpiryInMinutes = 30;

    @Value("${ngfw.security.refresh.token.expiry.in.minutes:40}")
    private int refreshTokenExpiryInMinutes = 40;

    @Value("${ngfw.security.token.issuer.id:Cisco-FDM}")
    private String tokenIssuer = "Cisco-FDM";

    @Autowired
    private NgfwAuthenticationManager ngfwAuthenticationManager;

    @Autowired
    private FDMJwtBuilder jwtBuilder;

    @Autowired
    private OAuthTokenRepository oAuthTokenRepository;

    @Autowired(required = false)
    private TokenParamsEnhancer tokenParamsEnhancer;

    @Override
    public void process(Map<String, Object> requestBody, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // We currently support JSON requests only
        TokenParams tokenParams = TokenParams.newTokenParams(
                accessTokenExpiryInMinutes, refreshTokenExpiryInMinutes,
                tokenIssuer, TokenParams.TimeUnit.MINUTE,
                "password");

        // Set before the request body is read, so every password grant gets -1 whatever the body
        // contains.
        tokenParams.refreshCount(-1);

        handleJsonAuth(requestBody, request, response, tokenParams);
    }

    @Override
    public boolean supports(String grantType) {
        return "password".equals(grantType);
    }

    private void handleJsonAuth(Map<String, Object> requestParamMap, HttpServletRequest httpRequest,
            HttpServletResponse httpResponse, TokenParams tokenParams)
            throws ServletException, IOException {
        UsernamePasswordGrant grantObj = getGrantFromRequest(requestParamMap);
        AccessTokenResult result = authenticate(grantObj, tokenParams, httpRequest);
        // Parses the refresh token only to validate it and discards the result. A failure here
        // stops the token from being recorded or returned.
        jwtBuilder.parseAndValidateJwsToken(result.getRefreshToken(), true, null /* No grant type check */);
        FDMJwsToken jws = jwtBuilder.parseAndValidateJwsToken(result.getAccessToken(), false, null /* No grant type check */);
        // Recording happens before the response is written, so a token is sent to the client only
        // after its repository entry exists.
        oAuthTokenRepository.newPasswordToken(jws.getId(), jws.getSubject(), jws.getIssuedAt(),
                jws.getAccessTokenExpiresAt(), jws.getRefreshTokenExpiresAt(), jws.getUserUuid(), jws.getUserRole(),
                jws.getUsername());
        HttpJsonUtils.writeJsonObjectToResponse(httpResponse, result);
    }

    protected AccessTokenResult authenticate(UsernamePasswordGrant upGrant, TokenParams tokenParams,
            HttpServletRequest httpRequest) {
        // The caller's address is put on the context for the authentication manager to use.
        String sourceIP = httpRequest.getRemoteAddr();

        String username = upGrant.getUsername();
        EncryptedString password = new EncryptedString(upGrant.getPassword());

        AuthenticationContext authenticationContext = new AuthenticationContext(username, password);
        authenticationContext.setSourceIp(sourceIP);

        // Check user against backend authentication servers.
        // Fetches and update userRole, userUuid and username field in authenticationContext
        ngfwAuthenticationManager.authenticate(authenticationContext);

        // The manager's return value is ignored, so role and user are read from the same context
        // object, which the manager fills in. Failed credentials arrive as exceptions and
        // propagate unchanged.
        String userRole = authenticationContext.getUserRole();

        // Guards against a manager that returns without setting the user, reporting a server error
        // instead of issuing a token with no uuid.
        if (authenticationContext.getUser() == null) {
            logger.error("Authentication successful but user not set in the authentication context, "
                    + "cannot generate the token");
            throw new IllegalStateException("Authentication successful but token generation cannot be "
                    + "completed due to server error, please contact support.");
        }
        //------ Grant a new AAA token:------
        tokenParams.userUuid(authenticationContext.getUser().getUuid());
        // Subject and username both hold the login name exactly as typed in the request.
        tokenParams.subject(username);
        tokenParams.userRole(userRole);
        tokenParams.username(username);

        // Uses the enhancer's result when one is configured, otherwise the params unchanged.
        TokenParams enhancedTokenParams = Optional.ofNullable(tokenParamsEnhancer)
                .map(enhancer -> enhancer.enhance(tokenParams, authenticationContext))
                .orElse(tokenParams);

        return jwtBuilder.generateAccessTokenResult(enhancedTokenParams);
    }

    private UsernamePasswordGrant getGrantFromRequest(Map<String, Object> requestParamMap) {
        UsernamePasswordGrant upGrant;
        
        try {
            upGrant = HttpJsonUtils.getJsonObjectFromParamMap(requestParamMap, UsernamePasswordGrant.class);
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error("Failed to de-serialize grant JSON object", e);
            throw new BadCredentialsException("Failed to de-serialize grant object");
        }

        // Compared ignoring case, unlike supports(), which needs exactly "password".
        if (!"password".equalsIgnoreCase(upGrant.getGrantType())) {
            logger.error("Invalid grant_type: {}", upGrant.getGrantType());
            throw new BadCredentialsException("Invalid grant_type: " + upGrant.getGrantType());
        }

        // Commons Lang isEmpty rejects null and the empty string but lets a whitespace-only name
        // through.
        if (StringUtils.isEmpty(upGrant.getUsername())) {
            logger.error("Username field is empty in json request");
            throw new BadCredentialsException("Username field is empty in json request");
        }

        // Reminder: we don't specifically check upGrant.getPassword() content
        // for null/empty, since anyway we would check it against users' credentials.

        return upGrant;
    }
}
