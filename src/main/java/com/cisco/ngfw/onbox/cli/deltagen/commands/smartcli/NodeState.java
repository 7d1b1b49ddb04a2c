/*
 * Tags a node as added, removed or unchanged in a computed delta.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.smartcli;

public enum NodeState {
    ADDED,
    REMOVED,
    UNCHANGED
}
