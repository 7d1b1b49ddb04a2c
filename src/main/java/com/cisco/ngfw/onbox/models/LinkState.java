/*
 * Two link states, each tied to an int code: UP is 1 and DOWN is 0.
 */
package com.cisco.ngfw.onbox.models;

public enum LinkState {

    UP(1),
    DOWN(0);

    private final int state;

    LinkState(int state) {
        this.state = state;
    }

    public int getState() {
        return this.state;
    }
}
