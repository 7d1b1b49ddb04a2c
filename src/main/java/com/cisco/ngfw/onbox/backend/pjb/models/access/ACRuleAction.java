/*
 * Maps the model's rule action to a command token: PERMIT gives ALLOW ("allow"), TRUST gives
 * "fast-path" and DENY gives BLOCK ("block").
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access;

import com.cisco.ngfw.onbox.models.AccessControlRuleBase;

public enum ACRuleAction {
    ALLOW("allow"),
    TRUST("fast-path"),
    BLOCK("block");

    private String commandToken;

    ACRuleAction(String commandToken) {
        this.commandToken = commandToken;
    }

    public String getCommandToken() {
        return this.commandToken;
    }

    /**
     * A null argument fails with NullPointerException at the switch; the throw is reached only by
     * a constant that has no case here.
     */
    public static ACRuleAction getACRuleAction(AccessControlRuleBase.AcRuleAction ruleAction) {
        switch (ruleAction) {
            case PERMIT :
                return ALLOW;
            case TRUST :
                return TRUST;
            case DENY :
                return BLOCK;
        }
        throw new IllegalStateException("Invalid ruleAction type");
    }
}
