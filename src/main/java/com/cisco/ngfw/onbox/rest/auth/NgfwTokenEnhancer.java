/*
 * Contract for adding claims to a JWT being built for an access or refresh token, and for turning
 * a verified Jws of claims back into an FDMJwsToken.
 */
package com.cisco.ngfw.onbox.rest.auth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtBuilder;

public interface NgfwTokenEnhancer {

    void enhance(final JwtBuilder jwsBuilder, final TokenParams tkParams, final TokenType tokenType);

    FDMJwsToken parse(final Jws<Claims> jws);

    enum TokenType {
        ACCESS, REFRESH
    };
}
