/*
 * Holds the connection type and token for a Smart agent connection; the accessors only store
 * values, and the annotations are enforced when bean validation runs. The token is kept out of
 * graph persistence, so it is not stored with the entity.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.Transient;

/**
 * <p>Represents the Smart agent connection data</p>
 * 
 */
public class SmartAgentConnection extends ManagementEntity
{
    /**
     * A 141-character token fails the length check with VAL.invalidToken, while one of 140
     * characters passes.
     */
    private static final int MAX_TOKEN_LENGTH = 140;
    @NotNull
    private ConnectionType connectionType;
    
    /**
     * The pattern rejects any semicolon, so "a;b" fails, while an empty or null token passes these
     * checks.
     */
    @Transient
    @Length(max = MAX_TOKEN_LENGTH, message = "VAL.invalidToken")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String token;

    /**
     * @return type of connection
     */
    public ConnectionType getConnectionType()
    {
        return connectionType;
    }
    /**
     * @param connectionType set the connection type
     */
    public void setConnectionType(ConnectionType connectionType)
    {
        this.connectionType = connectionType;
    }
    /**
     * @return token string
     */
    public String getToken()
    {
        return token;
    }
    /**
     * @param token set the token string
     */
    public void setToken(String token)
    {
        this.token = token;
    }
    
}
