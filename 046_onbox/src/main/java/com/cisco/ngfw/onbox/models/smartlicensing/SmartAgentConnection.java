/*
 * Carries a required connection type and an optional token. The token is checked for length, HTML
 * and semicolons, but it is marked transient, so the graph mapper does not store it.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.Transient;

public class SmartAgentConnection extends ManagementEntity {
    public static final String MASKED_TOKEN = "****";

    private static final int MAX_TOKEN_LENGTH = 140;

    @NotNull
    private ConnectionType connectionType;

    /**
     * The regex lets each character through only if it is not a semicolon, so "ab;c" is rejected.
     * Because dot does not match a line break, a newline also fails. A null token passes these
     * checks.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Transient
    @Length(max = MAX_TOKEN_LENGTH, message = "VAL.invalidToken")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String token;

    public SmartAgentConnection() {
        super();
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
