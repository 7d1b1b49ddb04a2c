/*
 * Distribute-list variant for routes sent out. It can name the protocol whose learned routes are
 * filtered and that protocol's process identifier, and both fields are optional.
 */
package com.cisco.ngfw.onbox.models.routing.distributelist;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.Pattern;

public class OutgoingRouteFilter extends DistributeList {

    /**
     * Null means no protocol restriction. Otherwise getEnumValue of the chosen constant supplies
     * the lowercase keyword.
     */
    @JsonPropertyDescription("Optional, if specified filters peers and networks learned through the routes of the specified protocol")
    private FilterProtocol protocol;

    /**
     * The pattern accepts one of two forms. The first is a plain integer from 1 to 4294967295 with
     * no leading zero, so "4294967295" passes and "4294967296" or "0" fails. The second is two
     * dot-separated integers with the left part from 1 to 65535 and the right part from 0 to
     * 65535, so "65000.0" passes and "0.5" fails. Null skips both checks.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^(([1-9]\\d{0,8}|[1-3]\\d{1,9}|4([0-1]\\d{8}|2([0-8]\\d{7}|9([0-3]\\d{6}|4([0-8]\\d{5}|9([0-5]\\d{4}|6([0-6]\\d{3}|7([0-1]\\d{2}|2([0-8]\\d{1}|9[0-5]{1})))))))))$)|(^(?:(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|[1-9]))\\.(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|\\d)))$)",
            message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @JsonPropertyDescription("The identifier of the process if the specified protocol is either OSPF, BGP, or EIGRP")
    private String processId;

    public FilterProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(FilterProtocol protocol) {
        this.protocol = protocol;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }
}
