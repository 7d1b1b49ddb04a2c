package com.cisco.ngfw.onbox.rest.auth;

import com.fasterxml.uuid.Generators;

import java.util.Date;

/**
 * Defines various input parameters that affect the token creation process 
 * in {@link FDMJwtBuilder#generateAccessTokenResult(TokenParams)}. It follows the 
 * Fluent API pattern, enabling easy creation of instances and conveying the parameters 
 * for the token creation.
 */
public class TokenParams {
    
    /**
     * A null id is replaced by a time-based UUID only in the factory that takes a tokenId; other
     * construction paths leave it as set.
     */
    private String id = null;
    
    private Date tokenExpiresAt;

    private Date refreshTokenExpiresAt;
    
    private String tokenIssuer = "Cisco-FDM";
    
    /**
     * Defaults to the time the instance was built; the factories replace it with their own "now".
     */
    private Date issuedAt = new Date();
    
    private Date notBefore = null;

    private String origin = null;

    private String subject = null;

    private String userRole = null;

    private String userUuid = null;

    private String username = null;

    /**
     * For refresh tokens, 0 means no further refresh is allowed.
     */
    private int refreshCount = 0;
    
    /**
     * Each unit is a fixed count of milliseconds, used as the multiplier for the expiry periods.
     */
    public static enum TimeUnit {
        MILLI_SECOND(1), 
        SECOND(1000),
        MINUTE(60 * 1000),
        HOUR(60 * 60 * 1000);
        
        private long numMilliSeconds = 0;
        
        private TimeUnit(long numMilliSecs) {
            numMilliSeconds = numMilliSecs;
        }
        
        public long getNumMilliSeconds() {
            return numMilliSeconds;
        }
    }
   
    /**
     * Create a new instance of TokenParams, with current time as the reference.
     * 
     * @param tokenExpireTime
     *            the time value of the token expire time from current time. I.e. 10
     *            implies a time of 10 units from now.
     * @param refreshTokenExpireTime
     *            the time value of the refresh-token expire time from current
     *            time. I.e. 10 implies a time of 10 units from now.
     * @param tokenIssuer
     *            the string-value of the token issuer.
     * @param timeUnit
     *            the {@link TimeUnit} for both the periods above
     * @param origin
     *            the origin of the authentication
     * @return a new instance of TokenParams
     */    
    public static TokenParams newTokenParams(long tokenExpireTime, long refreshTokenExpireTime, 
            String tokenIssuer, TimeUnit timeUnit, String origin) {
        return newTokenParams(null, tokenExpireTime, refreshTokenExpireTime, tokenIssuer, timeUnit, origin);
    }
    
    /**
     * Create a new instance of TokenParams, with current time as the reference.
     * 
     * @param tokenId
     *            the specific token-id to be used in token creation. If this value
     *            is null, a UUID based token-id will be generated and assigned to
     *            the TokenParams instance.
     * @param tokenExpireTime
     *            the time value of the token expire time from current time. I.e. 10
     *            implies a time of 10 units from now.
     * @param refreshTokenExpireTime
     *            the time value of the refresh-token expire time from current
     *            time. I.e. 10 implies a time of 10 units from now.
     * @param tokenIssuer
     *            the string-value of the token issuer.
     * @param timeUnit
     *            the {@link TimeUnit} for both the periods above
     * @param origin
     *            the origin of the authentication
     * @return a new instance of TokenParams
     */
    public static TokenParams newTokenParams(String tokenId,
            long tokenExpireTime, long refreshTokenExpireTime, 
            String tokenIssuer, TimeUnit timeUnit, String origin) {
        TokenParams tokenParams = new TokenParams();
        
        if (tokenId == null)
            tokenId = Generators.timeBasedGenerator().generate().toString();
        
        Date now = new Date();
        // Period times unit in milliseconds added to now, e.g. 30 MINUTE gives now + 1,800,000 ms;
        // very large periods overflow the long.
        Date tokExp = new Date(now.getTime() + tokenExpireTime * timeUnit.getNumMilliSeconds());
        Date refExp = new Date(now.getTime() + refreshTokenExpireTime * timeUnit.getNumMilliSeconds());
        // Set notBefore slightly behind the current time to tolerate
        // millisecond level clock drifts.
        Date notBeforeDate = new Date(now.getTime() - 1);
        tokenParams
        .issuedAt(now)
        .notBefore(notBeforeDate)
        .refreshTokenExpiresAt(refExp)
        .tokenExpiresAt(tokExp)
        .tokenIssuer(tokenIssuer)
        .setId(tokenId)
        .origin(origin);
        return tokenParams;
    }
    
    /**
     * Create a new instance of TokenParams, based on an existing
     * refresh-token. Create a clone of the refresh-token and return
     * the TokenParams instance.
     * 
     * @param refreshToken
     *          the refreshToken from which TokenParams is cloned from.
     * @return a new instance of {@link TokenParams}
     */
    public static TokenParams newTokenParams(FDMJwsToken refreshToken) {
        TokenParams tokenParams = new TokenParams();
        // reuse the token-id of the refresh-token
        String tokenId = refreshToken.getId();
        
        // Lifetimes are taken as offsets from the old issuedAt so a refresh keeps the same
        // durations, e.g. issued 1,000, access expiry 1,801,000, gives 1,800,000 ms after the new
        // now.
        long origIssuedAt = refreshToken.getIssuedAt();
        long origRefreshExpiresInMillis = refreshToken.getRefreshTokenExpiresAt() - origIssuedAt;
        long origAccessExpiresInMills = refreshToken.getAccessTokenExpiresAt() - origIssuedAt;     
        int refreshCount = refreshToken.getRefreshCount();
        
        // Guard so a 0 count stays 0 rather than going negative.
        if (refreshCount > 0)
            refreshCount--;
        Date now = new Date();
        Date tokExp = new Date(now.getTime() + origAccessExpiresInMills);
        Date refExp = new Date(now.getTime() + origRefreshExpiresInMillis);
        // Set notBefore slightly behind the current time to tolerate
        // millisecond level clock drifts.
        Date notBeforeDate = new Date(now.getTime() - 1);
        tokenParams
        .issuedAt(now)
        .notBefore(notBeforeDate)
        .refreshTokenExpiresAt(refExp)
        .tokenExpiresAt(tokExp)
        .tokenIssuer(refreshToken.getIssuer())
        .setId(tokenId)
        .subject(refreshToken.getSubject())
        .origin(refreshToken.getTokenOrigin())
        .refreshCount(refreshCount)
        .userUuid(refreshToken.getUserUuid())
        .userRole(refreshToken.getUserRole())
        .username(refreshToken.getUsername());
        return tokenParams;
    }

    public TokenParams() {
    }
    
    /**
     * Copies every field one by one; the Date fields are shared with the other instance, not
     * duplicated.
     */
    protected TokenParams(TokenParams other) {
        setId(other.getId())
        .tokenExpiresAt(other.getTokenExpiresAt())
        .refreshTokenExpiresAt(other.getRefreshTokenExpiresAt())
        .tokenIssuer(other.getTokenIssuer())
        .issuedAt(other.getIssuedAt())
        .notBefore(other.getNotBefore())
        .origin(other.getOrigin())
        .subject(other.getSubject())
        .userRole(other.getUserRole())
        .username(other.getUsername())
        .userUuid(other.getUserUuid())
        .refreshCount(other.getRefreshCount());
    }
    
    /**
     * Get the token id if previously stored in this instance.
     * 
     * @return the previously stored token-id
     */
    public String getId() {
        return id;
    }
    
    /**
     * Set the token-id to this instance
     * 
     * @param id the string id
     * @return the same enhanced instance
     */
    public TokenParams setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Gets the token issuer string.
     * 
     * @return the token issuer string.
     * The default value is "Cisco-FDM".
     */
    public String getTokenIssuer() {
        return tokenIssuer;
    }
    
    /**
     * Sets the token issuer.
     * 
     * @param tokenIssuer the token issuer.
     * @return the same enhanced instance
     */
    public TokenParams tokenIssuer(String tokenIssuer) {
        this.tokenIssuer = tokenIssuer;
        return this;
    }

    /**
     * Gets the issued at date.
     * 
     * @return the issued at date.
     * The default is current time.
     */
    public Date getIssuedAt() {
        return issuedAt;
    }
    
    /**
     * Sets the issued at date.
     * 
     * @param issuedAt the issued at date.
     * @return the same enhanced instance
     */
    public TokenParams issuedAt(Date issuedAt) {
        this.issuedAt = issuedAt;
        return this;
    }

    /**
     * Gets the not-before date.
     * 
     * @return the not-before date.
     */
    public Date getNotBefore() {
        return notBefore;
    }
    
    /**
     * Sets the not-before date.
     * 
     * @param notBefore the not-before date.
     * @return the same enhanced instance
     */
    public TokenParams notBefore(Date notBefore) {
        this.notBefore = notBefore;
        return this;
    }    
    
    /**
     * Get the expiration time for the token.
     * @return the tokenExpiresAt date.
     */
    public Date getTokenExpiresAt() {
        return tokenExpiresAt;
    }

    /**
     * Specify the expiration time for the token.
     * 
     * @param tokenExpiresAt the tokenExpiresAt date.
     * @return the same enhanced instance
     */
    public TokenParams tokenExpiresAt(Date tokenExpiresAt) {
        this.tokenExpiresAt = tokenExpiresAt;
        return this;
    }
    
    /**
     * Get the expiration time for the refresh-token.
     * @return the refreshTokenExpiresAt date.
     */
    public Date getRefreshTokenExpiresAt() {
        return refreshTokenExpiresAt;
    }

    /**
     * Specify the expiration time for the refresh token.
     * 
     * @param refreshTokenExpiresAt the refreshTokenExpiresAt date.
     * @return the same enhanced instance
     */
    public TokenParams refreshTokenExpiresAt(Date refreshTokenExpiresAt) {
        this.refreshTokenExpiresAt = refreshTokenExpiresAt;
        return this;
    }

    /**
     * Get the origin of the authentication.
     * 
     * @return a string representing the origin of the authentication.
     */
    public String getOrigin() {
        return origin;
    }

    /**
     * Specify the origin of the authentication.
     * 
     * @param origin a string representing the origin of the authentication.
     * @return the same enhanced instance
     */
    public TokenParams origin(String origin) {
        this.origin = origin;
        return this;
    }

    /**
     * Get the subject of the generated JWS token
     * 
     * @return the subject of the JWS token.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Specify the subject of the JWS token.
     * @param subject the subject string
     * @return the same enhanced instance
     */
    public TokenParams subject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * Get the refresh-count for the generated JWS token.
     * 
     * @return the refresh-count value for the new JWT token. 
     */
    public int getRefreshCount() {
        return refreshCount;
    }
    
    /**
     * Specify the refresh-count value of the JWT.
     * @param refreshCount the refresh-count value of the generated token  
     * @return the same enhanced instance
     */
    public TokenParams refreshCount(int refreshCount) {
        this.refreshCount = refreshCount;
        return this;
    }

    /**
     * Get the user's role.
     * 
     * @return the user's role on the NGFW system.
     */
    public String getUserRole() {
        return userRole;
    }

    /**
     * Specify the user's role in a new/existing token.
     * 
     * @param userRole the user's role
     * @return the same enhanced instance
     */
    public TokenParams userRole(String userRole) {
        this.userRole = userRole;
        return this;
    }

    /**
     * Get the user's uuid.
     * 
     * @return the unique id of a user
     */
    public String getUserUuid() {
        return userUuid;
    }

    /**
     * Specify the user's uuid
     * 
     * @param userUuid the unique id of the user represented by a user account
     * @return the same enhanced instance
     */
    public TokenParams userUuid(String userUuid) {
        this.userUuid = userUuid;
        return this;
    }

    /**
     * Get the username
     * 
     * @return the username used with the user's account.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Specify the username associated with a new/existing token
     * 
     * @param username username of the user of a user's account.
     * @return the same enhanced instance
     */
    public TokenParams username(String username) {
        this.username = username;
        return this;
    }

}
