/*
 * Adds no members; it only names a distinct AccessControlPolicyDeployInfoBase subtype.
 */
package com.cisco.ngfw.onbox.models;

public class TunnelPolicyDeployInfo extends AccessControlPolicyDeployInfoBase {
}
