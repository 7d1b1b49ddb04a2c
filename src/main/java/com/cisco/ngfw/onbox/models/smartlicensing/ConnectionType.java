/*
 * Kinds of connection that SmartAgentConnection's required connectionType can take.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

public enum ConnectionType {
    REGISTER,
    EVALUATION,
    UNIVERSAL_PLR
}
