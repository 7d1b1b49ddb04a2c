/*
 * Lists three transport encryption choices: STARTTLS, LDAPS or none.
 */
package com.cisco.ngfw.onbox.models;

public enum EncryptionProtocol {
    STARTTLS, LDAPS, NONE 
}
