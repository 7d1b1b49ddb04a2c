/*
 * Five flow-bit states, each paired with a fixed integer code; get maps a code back to its
 * constant and getByName accepts either the constant name or a lower-case keyword, and both return
 * null for anything else.
 */
package com.cisco.ngfw.onbox.models.sru.models;

/**
 * Enum of flow-bit states
 *
 */
public enum FlowBitState {

    SET(0), SETX(1), UNSET(2), IS_SET(3), IS_NOT_SET(4);

    private final Integer value;

    /**
     * Codes 0 to 4 follow the declaration order, so 3 gives IS_SET and 7 gives null; the argument
     * must not be null because the switch unboxes it.
     */
    public static FlowBitState get(Integer value) {
        switch(value) {
        case 0: return FlowBitState.SET;
        case 1: return FlowBitState.SETX;
        case 2: return FlowBitState.UNSET;
        case 3: return FlowBitState.IS_SET;
        case 4: return FlowBitState.IS_NOT_SET;
        default:
            return null;
        }
    }

    /**
     * Only exact spellings match: "isset" and "IS_SET" give IS_SET, but "IsSet" or "is_set" give
     * null, and a null name throws when switched on.
     */
    public static FlowBitState getByName(String name) {
        switch(name) {
            case "SET":
            case "set":
                return SET;
            case "SETX":
            case "setx":
                return SETX;
            case "UNSET":
            case "unset":
                return UNSET;
            case "IS_SET":
            case "isset":
                return IS_SET;
            case "IS_NOT_SET":
            case "isnotset":
                return IS_NOT_SET;
            default:
                return null;
        }
    }

    FlowBitState(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
