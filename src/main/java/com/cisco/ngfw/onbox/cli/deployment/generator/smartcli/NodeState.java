/*
 * Delta state of a tree node: added, removed or unchanged.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

public enum NodeState {
    ADDED, REMOVED, UNCHANGED
}
