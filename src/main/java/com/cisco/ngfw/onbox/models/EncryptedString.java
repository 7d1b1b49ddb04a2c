/*
 * Wraps one string as a nested entity value that must be non-blank and free of HTML and
 * semicolons; toString returns the raw text, and isMasked detects a fixed asterisk placeholder.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Class for holding encrypted strings for use in configuration entities.
 */
public class EncryptedString extends NestedEntity {

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$" , message = "VAL.containsInvalidChar")
    @NotBlank
    private String encryptedString;

    public EncryptedString(String encryptedString) {
        this.encryptedString = encryptedString;
    }

    public EncryptedString(){
    }

    public String getEncryptedString() {
        return encryptedString;
    }

    public void setEncryptedString(String encryptedString) {
        this.encryptedString = encryptedString;
    }

    @Override
    public String toString() {
        return encryptedString;
    }

    /**
     * True only for exactly nine asterisks; null or any other text gives false.
     */
    public boolean isMasked() {
        if ("*********".equals(encryptedString)) {
            return true;
        }

        return false;
    }

}
