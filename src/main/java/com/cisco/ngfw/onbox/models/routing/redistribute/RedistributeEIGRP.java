package com.cisco.ngfw.onbox.models.routing.redistribute;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

/**
 * The {@link RedistributeEIGRP} class, which extends {@link RedistributeProtocol} contains
 * the eigrp route redistribution into OSPF.
 * See the Cisco IOS device configuration guide for more information.
 *
 */
public class RedistributeEIGRP extends RedistributeProtocol {

    /**
     * This value names the protocol being redistributed.
     */
    public static final String PROTOCOL = "eigrp";

    /**
     * The AS number is kept as a String. The pattern allows only digits with no leading zero, and
     * the Range bounds it from 1 to 65535. For example, "0" matches the pattern but fails the
     * Range, and "01" fails the pattern.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp="\\d|[1-9]\\d+", message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @Range(min = 1, max = 65535)
    @JsonPropertyDescription("The AS number of the EIGRP routing process")
    private String asNumber;

    /**
     * This is a getter method for {@link #asNumber}, which is the AS number of the EIGRP routing process.
     * @return String, asNumber.
     */
    public String getAsNumber() {
        return asNumber;
    }

    /**
     * This is a setter method for {@link #asNumber}, which is the AS number of the EIGRP routing process.
     * @param asNumber String to be set for asNumber.
     */
    public void setAsNumber(String asNumber) {
        this.asNumber = asNumber;
    }
}
