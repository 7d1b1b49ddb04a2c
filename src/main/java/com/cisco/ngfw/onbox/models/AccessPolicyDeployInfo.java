/*
 * Deploy-info record for an access policy. It adds nothing to AccessControlPolicyDeployInfoBase.
 */
package com.cisco.ngfw.onbox.models;

public class AccessPolicyDeployInfo extends AccessControlPolicyDeployInfoBase {

}
