/*
 * Message template keys for HTTPS port validation errors: the model's range constraint uses the
 * first, the validator the other three.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

public interface DataInterfaceHttpsPortMessageTemplateNames {

    String VAL_INVALID_PORT_NUMBER = "VAL.dataInterfaceHttpsPortOutOfRange";
    String VAL_HTTPSPORT_CANNOT_CONFLICT_SSH = "VAL.httpsPortCannotConflictSshPort";
    String VAL_PORT_CONFLICT_WITH_RAVPN = "VAL.portConflictWithRAVPN";
    String VAL_PORT_CONFLICT_WITH_IDENTITY_POLICY_PORT = "VAL.portConflictWithIdentityPolicyPort";
}
