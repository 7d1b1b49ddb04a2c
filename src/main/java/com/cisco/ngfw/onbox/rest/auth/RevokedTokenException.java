/*
 * Access-denied exception that NgfwAccessTokenAuthProvider throws with status 401 when a
 * custom-granted or password-granted token fails the repository check. The status given at
 * construction is returned unless it is zero or negative, in which case 401 is used. The voter
 * code is always 0. getReason builds its text from the cause when one is set, treating expired
 * tokens apart from other JWT failures; otherwise it returns the message.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.exceptions.MessageData;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;

import java.util.stream.Stream;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevokedTokenException extends NgfwAccessDeniedException {
    private static final Logger LOGGER = LoggerFactory.getLogger(RevokedTokenException.class);

    private int httpStatusCode;

    public RevokedTokenException(String msg, int httpStatusCode) {
        super(msg);
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public int getHttpStatusCode() {
        // Example: a status of 0 reports 401, while 403 would be reported as given.
        return httpStatusCode > 0 ? httpStatusCode : HttpServletResponse.SC_UNAUTHORIZED;
    }

    @Override
    public int accessDecisionVoterCode() {
        return 0;
    }

    @Override
    public String getReason() {
        Throwable tokenException = getCause();
        if (tokenException != null) {
            LOGGER.debug("Handling RevokedTokenException cause: type={}, message={}",
                         tokenException.getClass().getSimpleName(), tokenException.getMessage());
            // The expired check comes first because ExpiredJwtException is itself a JwtException
            // and would otherwise match the generic branch.
            if (tokenException instanceof ExpiredJwtException) {
                return (new MessageData("AAA.tokenExpiredUnAuthorizedAccess")).getMessage()
                       + " : " + tokenException.getMessage();
            } else if (Stream.of(MalformedJwtException.class, SignatureException.class, JwtException.class)
                             .anyMatch(type -> type.isInstance(tokenException))) {
                // Any JwtException other than an expired one ends here, since every listed type is
                // JwtException or a subtype of it.
                return "Access token is malformed or corrupted: " + tokenException.getMessage();
            }
        }

        // A cause that is not a JWT exception, or no cause at all, falls back to the constructor
        // message.
        return getMessage();
    }
}
