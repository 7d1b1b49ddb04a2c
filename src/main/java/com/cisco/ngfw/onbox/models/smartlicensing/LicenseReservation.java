/*
 * License request that carries an extra performance tier string and converts to and from a plain
 * License.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

public class LicenseReservation extends LicenseBase {
    /**
     * Rejects HTML and any semicolon; null is allowed.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String performanceTier;

    public String getPerformanceTier() {
        return performanceTier;
    }

    public void setPerformanceTier(String performanceTier) {
        this.performanceTier = performanceTier;
    }

    public License toLicense() {
        return copy(new License(), this);
    }

    public static LicenseReservation fromLicense(License license) {
        return copy(new LicenseReservation(), license);
    }

    /**
     * Copies only type, count and compliant and sets nothing else, so a reservation turned into a
     * License and back comes out with a null performanceTier.
     */
    private static <T extends LicenseBase> T copy(T target, LicenseBase source) {
        target.setType(source.getType());
        target.setCount(source.getCount());
        target.setCompliant(source.getCompliant());
        return target;
    }
}
