/*
 * Unanimous access decision manager whose allow-if-all-abstain flag comes from the property
 * ngfw.security.access.allow.if.all.abstain, which is true when unset.
 */
package com.cisco.ngfw.onbox.rest.auth;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.vote.UnanimousBased;

public class NgfwUnanimousAccessDecisionManager extends UnanimousBased {

    private boolean allowIfAllAbstain;

    public NgfwUnanimousAccessDecisionManager(List<AccessDecisionVoter<?>> decisionVoters) {
        super(decisionVoters);
        // At construction the field still holds its default false, so the base-class flag is false
        // until Spring injects the property through the setter.
        setAllowIfAllAbstainDecisions(allowIfAllAbstain);
    }

    @Value("${ngfw.security.access.allow.if.all.abstain:true}")
    private void setAllowIfAllAbstain(boolean allowIfAllAbstain) {
        this.allowIfAllAbstain = allowIfAllAbstain;
        setAllowIfAllAbstainDecisions(allowIfAllAbstain);
    }
}
