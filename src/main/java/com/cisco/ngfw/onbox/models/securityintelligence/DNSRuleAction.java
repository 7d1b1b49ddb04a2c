/*
 * Lists the three actions a DNS rule can take, each paired with a fixed lowercase token from
 * getToken.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

import java.io.Serializable;

public enum DNSRuleAction implements Serializable {
    WHITELIST("allow"),
    DROP("block"),
    DOMAIN_NOT_FOUND("nxdomain");

    private String token;

    private DNSRuleAction(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
