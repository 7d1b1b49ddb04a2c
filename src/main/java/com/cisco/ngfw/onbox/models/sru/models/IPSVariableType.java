/*
 * Two IPS variable kinds with integer codes; get turns 0 or 1 back into a constant and returns
 * null for any other code.
 */
package com.cisco.ngfw.onbox.models.sru.models;

/**
 * IPS Variable Types
 *
 */
public enum IPSVariableType {

    PORT_GROUP(0), NETWORK_GROUP(1);

    private final Integer type;

    /**
     * A null code throws when the switch unboxes it.
     */
    public static IPSVariableType get(Integer value) {
        switch(value) {
        case 0: return IPSVariableType.PORT_GROUP;
        case 1: return IPSVariableType.NETWORK_GROUP;
        default:
            return null;
        }
    }

    IPSVariableType(Integer value) {
        this.type = value;
    }

    public Integer getValue() {
        return type;
    }
}
