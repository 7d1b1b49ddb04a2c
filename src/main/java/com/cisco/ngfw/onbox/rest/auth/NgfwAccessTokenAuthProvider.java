/*
 * Turns the authentication object built for a request into an authenticated Spring Security
 * Authentication. A NgfwNullAccessTokenAuth becomes an AnonymousAuthenticationToken that carries
 * the configured role authority, and the access voters then decide. A NgfwAccessTokenAuth has its
 * token parsed and validated by FDMJwtBuilder. Custom-granted and password-granted tokens are then
 * also checked against OAuthTokenRepository. Any other Authentication type gives null, and
 * supports() limits the provider to the two token types.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.repositories.OAuthTokenRepository;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/*
 * Authenticate access-token
 * 
 * If authentication is a NgfwNullAccessTokenAuth, means, access-token is not present in 
 * the request or header, therefore, we will not do any authentication, but request anonymous user 
 * access to resource 
 * 
 * If authentication is a NgfwAccessTokenAuth, means, access-token is present in the request 
 * or header, therefore, we will authenticate the access-token, and return authenticated 
 * Authentication
 * 
 */
public class NgfwAccessTokenAuthProvider implements AuthenticationProvider {
    private static Logger logger = LoggerFactory.getLogger(NgfwAccessTokenAuthProvider.class);
    
    public static final String CLOUD_ADMIN = "cloud_admin";

    @Autowired
    FDMJwtBuilder jwtBuilder;
    
    @Autowired
    OAuthTokenRepository oAuthTokenRepository;

    /**
     * Role name comes from configuration with no default, so the placeholder must resolve when the
     * bean is created.
     */
    @Value("${fdm.authority.userrole.name.admin}")
    String roleAdmin;
    
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Stays null when the input is neither supported type, so null is what the method returns
        // for it.
        Authentication newAuth = null;
                
        if (authentication instanceof NgfwNullAccessTokenAuth) {
            SimpleGrantedAuthority authority = new SimpleGrantedAuthority(roleAdmin);
            List<GrantedAuthority> gauths = new ArrayList<>(1);
            gauths.add(authority);
            // The same constant is used as both the key and the principal of the anonymous token.
            newAuth = new AnonymousAuthenticationToken(CLOUD_ADMIN, CLOUD_ADMIN, gauths);
            newAuth.setAuthenticated(true);
            
            // Return anonymous user authentication, and let access-voter to grant/deny
            // access to resource
            logger.debug("Access-token was not found from the request, return AnonymousAuthenticationToken"); 
        }
        else if (authentication instanceof NgfwAccessTokenAuth) {
            NgfwAccessTokenAuth token = (NgfwAccessTokenAuth)authentication;
            String accessToken = token.getAccessToken();
            FDMJwsToken jws = null;
            
            // Every failure in parsing or validation is rethrown as TokenAuthDeniedException with
            // the original exception kept as its cause. The three catch clauses differ only in
            // their message and in how much is logged; only the last one logs the stack trace.
            try {
                // Parse and validate access token
                jws = jwtBuilder.parseAndValidateJwsToken(accessToken, false, null);
                // A new NgfwAccessTokenAuth is built instead of changing the incoming one. It
                // carries the parsed FDMJwsToken, and NgfwRBACAccessVoter later reads the user
                // role from that.
                NgfwAccessTokenAuth newAuthObj = new NgfwAccessTokenAuth(accessToken);
                newAuthObj.setAuthenticated(true);
                newAuthObj.setParsedToken(jws);
                newAuth = newAuthObj;
            } catch (ExpiredJwtException | MalformedJwtException | SignatureException e) {
                // Known JwtException
                logger.error("Got exception parsing and validating access-token: " + e.getMessage());
                throw new TokenAuthDeniedException("JWT token exception", e);
            } catch (JwtException e) {
                logger.error("Got un-handled JwtException parsing and validating access-token: " + e.getMessage());
                throw new TokenAuthDeniedException("JWT exception", e);
            } catch (Throwable e) {
                logger.error("Got unknown Throwable parsing and validating access-token", e);
                throw new TokenAuthDeniedException("Unknown exception", e);
            }
            
            // jws cannot be null here because every catch clause rethrows. The repository gets the
            // token id and issue time. A false answer rejects the token with a 401
            // RevokedTokenException, even though its signature passed parsing.
            if (jws.isCustomGranted() && 
                !oAuthTokenRepository.isValidCustomToken(jws.getId(), jws.getIssuedAt(), 0L)) {
                logger.error("Custom granted access-token has been either revoked or obsolete");
                throw new RevokedTokenException("Custom-granted access-token has been either revoked or obsolete",401);
            }
            // Password-granted tokens get the same kind of check through a separate repository
            // method. A token with neither grant flag skips both lookups and stays authenticated.
            if (jws.isPasswordGranted() && 
                !oAuthTokenRepository.isActivePasswordToken(jws.getId(), jws.getIssuedAt(), 0L)) {
                logger.error("Password granted access-token has been either revoked or obsolete");
                throw new RevokedTokenException("Password-granted access-token has been either revoked or obsolete",401);
            }
        }
        
        return newAuth;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // isAssignableFrom also accepts subclasses of either token type.
        return NgfwAccessTokenAuth.class.isAssignableFrom(authentication) ||
               NgfwNullAccessTokenAuth.class.isAssignableFrom(authentication);
    }
}
