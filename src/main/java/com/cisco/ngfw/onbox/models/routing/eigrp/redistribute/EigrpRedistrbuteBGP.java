/*
 * Adds the AS number to the EIGRP redistribution base class; PROTOCOL holds the constant "bgp".
 */
package com.cisco.ngfw.onbox.models.routing.eigrp.redistribute;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Redistributes the routes of a BGP process, named by its AS number, into EIGRP.
 */
public class EigrpRedistrbuteBGP extends EigrpRedistributeProtocol {

    public static final String PROTOCOL = "bgp";

    /**
     * The pattern takes a plain number from 1 to 4294967295 with no leading zero, or a dotted pair
     * whose left side is 1 to 65535 and right side 0 to 65535: "65000", "1.0" and "65535.65535"
     * pass, while "0", "4294967296" and "0.1" fail.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^(([1-9]\\d{0,8}|[1-3]\\d{1,9}|4([0-1]\\d{8}|2([0-8]\\d{7}|9([0-3]\\d{6}|4([0-8]\\d{5}|9([0-5]\\d{4}|6([0-6]\\d{3}|7([0-1]\\d{2}|2([0-8]\\d{1}|9[0-5]{1})))))))))$)|(^(?:(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|[1-9]))\\.(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|\\d)))$)",
            message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @JsonPropertyDescription("The AS number of the BGP routing process")
    private String asNumber;

    public String getAsNumber() {
        return asNumber;
    }

    public void setAsNumber(String asNumber) {
        this.asNumber = asNumber;
    }
}
