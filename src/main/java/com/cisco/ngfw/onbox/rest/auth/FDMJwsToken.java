/*
 * Wraps a parsed JWS and exposes its claims as typed values, using claim names and values shared
 * with the builder that writes them. Each token carries both expiry times: its own in the standard
 * exp claim and the other token's in a custom epoch-millis claim, so either token can answer both.
 * The tokenType claim decides which source is read, and a token whose type matches neither
 * constant makes the expiry getters throw.
 */
package com.cisco.ngfw.onbox.rest.auth;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;

/**
 * Contains claims:
 * <pre>
 * [standard claims]
 * iat: type Date
 * jti: token id
 * sub: subject of the token
 * nbf: type Date
 * exp: expiresAt
 * [non-standard claims]
 * accessTokenExpiresAt: epoch millis (refresh token only)
 * refreshTokenExpiresAt: epoch millis (access token only)
 * tokenType ("JWT_Access" or "JWT_Refresh")
 * refreshCount (refresh token only)
 * userRole
 * userUuid
 * origin ("password", "custom")
 * username
 * </pre>
 */
public class FDMJwsToken {

    public static final String CLAIM_ACCESS_TOKEN_EXPIRES_AT = "accessTokenExpiresAt";
    public static final String CLAIM_REFRESH_TOKEN_EXPIRES_AT = "refreshTokenExpiresAt";

    public static final String CLAIM_TOKEN_TYPE = "tokenType";
    public static final String CLAIM_REFRESH_COUNT = "refreshCount";
    public static final String CLAIM_USER_ROLE = "userRole";
    public static final String CLAIM_USER_UUID = "userUuid";
    public static final String CLAIM_USERNAME = "username";
    public static final String CLAIM_ORIGIN = "origin";

    public static final String TYPE_ACCESS_TOKEN = "JWT_Access";
    public static final String TYPE_REFRESH_TOKEN = "JWT_Refresh";
    public static final String ORIGIN_PASSWORD = "password";
    public static final String ORIGIN_CUSTOM = "custom";

    /**
     * Set once by the constructor and read by every claim getter, so a null value here makes each
     * of those getters throw NullPointerException.
     */
    private Jws<Claims> jws = null;

    public FDMJwsToken(Jws<Claims> jws) {
        this.jws = jws;
    }

    public Jws<Claims> getJws() {
        return this.jws;
    }

    public String getId() {
        return this.jws.getBody().getId();
    }

    /**
     * Converts the iat Date to epoch milliseconds; a token without iat makes getTime throw
     * NullPointerException.
     */
    public long getIssuedAt() {
        return this.jws.getBody().getIssuedAt().getTime();
    }

    public String getSubject() {
        return this.jws.getBody().getSubject();
    }

    public String getIssuer() {
        return this.jws.getBody().getIssuer();
    }

    /**
     * An access token returns its own exp. A refresh token's value comes from the custom claim,
     * which is turned into text and parsed, so an Integer or a Long claim both work, e.g. 900000
     * becomes 900000L. A missing claim becomes the text "null", which parseLong rejects with
     * NumberFormatException.
     */
    public long getAccessTokenExpiresAt() {
        if ( this.isAccessToken() ) {
            return this.jws.getBody().getExpiration().getTime();
        } else if ( this.isRefreshToken() ) {
            return Long.parseLong( "" + this.jws.getBody().get(CLAIM_ACCESS_TOKEN_EXPIRES_AT) );
        } else {
            throw new IllegalStateException("Unknwn token type - " + this.getTokenType());
        }
    }

    /**
     * Mirror of the method above: a refresh token returns its own exp, and an access token returns
     * the custom claim.
     */
    public long getRefreshTokenExpiresAt() {
        if ( this.isAccessToken() ) {
            return Long.parseLong( "" + this.jws.getBody().get(CLAIM_REFRESH_TOKEN_EXPIRES_AT) );
        } else if ( this.isRefreshToken() ) {
            return this.jws.getBody().getExpiration().getTime();
        } else {
            throw new IllegalStateException("Unknwn token type - " + this.getTokenType());
        }
    }

    public String getTokenType() {
        return (String) this.jws.getBody().get(CLAIM_TOKEN_TYPE);
    }

    /**
     * The constant is on the left, so a missing tokenType claim gives false instead of an
     * exception.
     */
    public boolean isAccessToken() {
        return TYPE_ACCESS_TOKEN.equals( this.getTokenType() );
    }

    public boolean isRefreshToken() {
        return TYPE_REFRESH_TOKEN.equals( this.getTokenType() );
    }

    public String getTokenOrigin() {
        return (String) this.jws.getBody().get(CLAIM_ORIGIN);
    }

    public boolean isPasswordGranted() {
        return ORIGIN_PASSWORD.equals( this.getTokenOrigin() );
    }

    public boolean isCustomGranted() {
        return ORIGIN_CUSTOM.equals( this.getTokenOrigin() );
    }

    /**
     * Only refresh tokens carry the count, so access tokens get null; the claim is parsed from its
     * text form, as in the expiry getters.
     */
    public Integer getRefreshCount() {
        if (this.isRefreshToken()) {
            return new Integer("" + this.jws.getBody().get(CLAIM_REFRESH_COUNT));
        } else {
            return null;
        }
    }

    public String getUserRole() {
        return (String) this.jws.getBody().get(CLAIM_USER_ROLE);
    }

    public String getUserUuid() {
        return (String) this.jws.getBody().get(CLAIM_USER_UUID);
    }

    public String getUsername() {
        return (String) this.jws.getBody().get(CLAIM_USERNAME);
    }

}
