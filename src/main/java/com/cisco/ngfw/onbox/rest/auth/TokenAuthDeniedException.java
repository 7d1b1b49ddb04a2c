/*
 * Access-denied exception for token authentication that carries either an underlying token-parsing
 * error or an explicit HTTP status. The status falls back to 401 when none was given. getReason
 * turns a JSON Web Token library cause into a user-facing message and otherwise uses the
 * exception's own message.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.exceptions.MessageData;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenAuthDeniedException extends NgfwAccessDeniedException {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenAuthDeniedException.class);
    private int httpStatusCode;
    
    public TokenAuthDeniedException(String msg, Throwable t) {
        super(msg, t);
        httpStatusCode = -1;
    }
    
    public TokenAuthDeniedException(String msg, int httpStatusCode) {
        super(msg);
        this.httpStatusCode = httpStatusCode;
    }
    
    @Override
    public int getHttpStatusCode() {
        // The cause constructor stores -1, so it reports 401, as does any zero or negative code
        // passed to the other constructor.
        return httpStatusCode > 0 ? httpStatusCode : 401;
    }

    @Override
    public int accessDecisionVoterCode() { 
        return 0;
    }

    @Override
    public String getReason() {
        Throwable tokenException = getCause();

        if (tokenException != null) {
            LOGGER.debug("Handling TokenAuthDeniedException cause: type={}, message={}",
                    tokenException.getClass().getSimpleName(), tokenException.getMessage());
            // Checked before the general test below because ExpiredJwtException is itself a
            // JwtException and would otherwise get the malformed-token wording.
            if (tokenException instanceof ExpiredJwtException) {
                return new MessageData("AAA.tokenExpiredUnAuthorizedAccess").getMessage() + " : " +
                        tokenException.getMessage();
            }

            // Any other JwtException, including the malformed and bad-signature subtypes, gets the
            // malformed/corrupted wording. A cause outside that library falls through to the plain
            // message.
            if (Stream.of(MalformedJwtException.class,
                    SignatureException.class, JwtException.class).
                    anyMatch(type -> type.isInstance(tokenException))) {
                return "Access token is malformed or corrupted: " + tokenException.getMessage();
            }
        }

        // Reached when there is no cause or when the cause is not a token-library error.
        return getMessage();
    }
}
