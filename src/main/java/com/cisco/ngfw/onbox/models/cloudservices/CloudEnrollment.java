/*
 * Model of the cloud enrollment with a validated region string and an account type chosen from the
 * nested enum. Both fields are read and written only through plain getters and setters.
 */
package com.cisco.ngfw.onbox.models.cloudservices;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import javax.validation.constraints.Pattern;

/**
 * The enrollment of the device in the cloud services: the region it is enrolled in and the kind
 * of account it enrolled with. One exists while the device is enrolled.
 */
public class CloudEnrollment extends ManagementEntity {

    /**
     * The account kind an enrollment is made with.
     */
    public enum AccountType {
        SMART_VIRTUAL_ACCOUNT,
        SECURITY_ACCOUNT,
        CLOUD_AUTO_ENROLLMENT
    }

    /**
     * A region with a semicolon or a line break fails the pattern; a null region passes, since it
     * has no NotNull.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String region;

    /**
     * Null until set, and no constraint applies to it.
     */
    private AccountType accountType;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }
}
