/*
 * Issues the signed tokens that FDMJwsToken reads and checks them again on the way back in.
 * generateAccessTokenResult builds an access token and, when refresh is allowed, a refresh token
 * from the same parameters. Each is signed with the cached encryption key under the configured
 * algorithm, which is HS256 unless set otherwise. parseAndValidateJwsToken verifies a token with
 * the same key, can require a token type and an origin, and wraps the result. An optional enhancer
 * may add claims while building and choose the wrapper while parsing, so both sides must agree on
 * its claims.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.ClaimJwtException;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FDMJwtBuilder {

    private static Logger logger = LoggerFactory.getLogger(FDMJwtBuilder.class);

    /**
     * Applies only to newly built tokens; the parser takes the algorithm named in each token's
     * header.
     */
    private SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;

    @Autowired( required=false )
    private NgfwTokenEnhancer tokenEnhancer;

    public SignatureAlgorithm getSignatureAlgorithm() {
        return signatureAlgorithm;
    }
    public void setSignatureAlgorithm(SignatureAlgorithm signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public NgfwTokenEnhancer getTokenEnhancer() {
        return tokenEnhancer;
    }
    public void setTokenEnhancer(NgfwTokenEnhancer tokenEnhancer) {
        this.tokenEnhancer = tokenEnhancer;
    }

    /**
     * Signing and parsing both call this, so a token verifies only while the cached key bytes stay
     * the same as when it was signed.
     */
    protected byte[] getSecret() {
        return EncryptionUtil.getEncryptionKeyBytesFromCache();
    }

    public AccessTokenResult generateAccessTokenResult(TokenParams tokenParams) {
        String accessToken = this.generateJwsToken(tokenParams, false);
        AccessTokenResult result = new AccessTokenResult();
        result.setAccessToken(accessToken);
        result.setTokenType( "Bearer" );

        // Lifetime in whole seconds, truncated: issued at 1,000,000 ms and expiring at 1,900,500
        // ms gives 900500 / 1000 = 900.
        long expiresIn = (tokenParams.getTokenExpiresAt().getTime()- tokenParams.getIssuedAt().getTime())/1000;
        result.setExpiresIn(expiresIn);

        // A refresh count of zero means no refresh token is issued.
        if ( tokenParams.getRefreshCount() != 0 ) {
            String refreshToken = this.generateJwsToken(tokenParams, true);
            result.setRefreshToken(refreshToken);

            long refreshExpiresIn = (tokenParams.getRefreshTokenExpiresAt().getTime()- tokenParams.getIssuedAt().getTime())/1000;
            result.setRefreshExpiresIn(refreshExpiresIn);
        } else {
            result.setRefreshToken(null);
            result.setRefreshExpiresIn(-1L);
        }
        return result;
    }

    /**
     * Both token kinds share iat, sub, jti, nbf and the user claims; they differ in exp and in
     * which other expiry they embed. The access token therefore always needs a refresh expiry in
     * the params, even when no refresh token is issued, or getTime throws NullPointerException.
     */
    private String generateJwsToken(final TokenParams tokenParams, boolean isRefreshToken) {
        JwtBuilder builder=  Jwts.builder()
                .setIssuedAt( tokenParams.getIssuedAt() )
                .setSubject( tokenParams.getSubject() );

        builder.setId( tokenParams.getId() )
            .setNotBefore( tokenParams.getNotBefore() );

        String tokenTypeVal = null;
        if (isRefreshToken) {
            builder.setExpiration( tokenParams.getRefreshTokenExpiresAt() );
            builder.claim("accessTokenExpiresAt", tokenParams.getTokenExpiresAt().getTime() );
            builder.claim("refreshCount", tokenParams.getRefreshCount() );

            tokenTypeVal = FDMJwsToken.TYPE_REFRESH_TOKEN;
        } else {
            builder.setExpiration( tokenParams.getTokenExpiresAt() );
            builder.claim("refreshTokenExpiresAt", tokenParams.getRefreshTokenExpiresAt().getTime());

            tokenTypeVal = FDMJwsToken.TYPE_ACCESS_TOKEN;
        }

        builder.claim("tokenType", tokenTypeVal );
        builder.claim("userUuid", tokenParams.getUserUuid() );
        builder.claim("userRole", tokenParams.getUserRole() );
        builder.claim("origin", tokenParams.getOrigin() );
        builder.claim("username", tokenParams.getUsername() );

        // The signature is computed only in compact, so claims the enhancer adds afterwards are
        // still covered by it.
        builder.signWith(this.signatureAlgorithm, this.getSecret() );

        // Note: JwtBuilder#setClaims() may replace all claims
        Optional.ofNullable(this.tokenEnhancer).ifPresent(
                enhancer -> enhancer.enhance( builder, tokenParams, isRefreshToken? NgfwTokenEnhancer.TokenType.REFRESH: NgfwTokenEnhancer.TokenType.ACCESS)
        );

        return builder.compact();
    }

    /**
     * @param isRefreshToken  leave it null to disable check on token type
     * @param requiredOrigin  leave it null to disable check on token origin ("password" or "custom")
     */
    public FDMJwsToken parseAndValidateJwsToken(String jwsToken,  Boolean isRefreshToken, String requiredOrigin) throws ExpiredJwtException, MalformedJwtException, SignatureException, IllegalArgumentException, ClaimJwtException {
        JwtParser parser = Jwts.parser();

        parser.setSigningKey( this.getSecret() );

        // A null flag skips the type check. True requires a refresh token and false an access
        // token; parse then throws when the tokenType claim is missing or different.
        if (isRefreshToken != null) {
            if (isRefreshToken) {
                parser.require("tokenType", FDMJwsToken.TYPE_REFRESH_TOKEN);
            } else {
                parser.require("tokenType", FDMJwsToken.TYPE_ACCESS_TOKEN);
            }
        }
        if (requiredOrigin != null) {
            parser.require("origin", requiredOrigin);
        }

        Jwt jwt = parser.parse(jwsToken);
        // parse also accepts unsigned tokens and non-claims bodies, so these checks let only
        // signed tokens with a claims body reach the casts below.
        if ( !(jwt instanceof Jws<?>) ) {
            throw new MalformedJwtException("Token is not a valid JWS token with signed signature");
        }
        if ( !(jwt.getBody() instanceof Claims) ) {
            throw new MalformedJwtException("Token body is not a valid Claims JSON");
        }

        // When an enhancer is present, its parse decides the wrapper type; otherwise a plain
        // FDMJwsToken is returned.
        FDMJwsToken tokenObj =  Optional.ofNullable(this.tokenEnhancer)
                .map(e-> e.parse( (Jws<Claims>)jwt))
                .orElseGet(() -> new FDMJwsToken( (Jws<Claims>)jwt ));

        return tokenObj;
    }

    public String asString(Jws<Claims> jws) {
        ObjectMapper objectMapper = new ObjectMapper();
        StringBuilder sb = new StringBuilder();

        // If serialization fails, the error is logged and whatever was appended so far is
        // returned, possibly an empty string.
        try {
            String headerStr = objectMapper.writer().writeValueAsString( jws.getHeader() );
            sb.append( String.format("Header:  %s, \n        ", headerStr) );

            String body = objectMapper.writer().writeValueAsString( jws.getBody() );
            sb.append( "Body: " ).append( body );
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize Jws", e);
        }

        return sb.toString();
    }
}
