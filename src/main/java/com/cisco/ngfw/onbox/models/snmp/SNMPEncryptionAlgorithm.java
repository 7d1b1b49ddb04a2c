/*
 * Privacy ciphers for an SNMPUser; each carries the text Jackson writes in place of the constant
 * name.
 */
package com.cisco.ngfw.onbox.models.snmp;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SNMPEncryptionAlgorithm {
    AES128("AES128"),
    AES192("AES192"),
    AES256("AES256"),
    /**
     * Written to JSON as "3DES", a text no Java constant can use as its name because it starts
     * with a digit.
     */
    TRIPLE_DES("3DES");

    private final String value;

    SNMPEncryptionAlgorithm(final String value) {
        this.value = value;
    }

    @JsonValue
    public String value() {
        return this.value;
    }

}
