/*
 * Holds one string value as a nested entity, checked to be non-blank and free of semicolons and
 * HTML, and reports whether it equals the fixed asterisk mask.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotBlank;

@FtsIgnore
@ApiViewerIgnore
public class EncryptedString  extends NestedEntity {

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message="VAL.shouldNotContainHTML")
    @NotBlank
    private String encryptedString;

    public EncryptedString(String encryptedString) {
        this.encryptedString = encryptedString;
    }

    public EncryptedString() {}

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
     * True only for an exact match with the nine-asterisk literal; null or any other text gives
     * false.
     */
    public boolean isMasked() {
        if("*********".equals(encryptedString)) return true;
        return false;
    }
}
