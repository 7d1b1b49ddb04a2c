/*
 * Carries a BGP neighbor's local-as setting: the AS number as text and the option that shapes how
 * it is applied, both required.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class NeighborLocalAs extends NestedEntity {

    /**
     * Keeping the number a String lets one pattern accept both forms, including values above the
     * int range. Traced: "4294967295" matches the digit-by-digit branch that starts with 4, while
     * "4294967296" fails at its last digit. In asdot form the left part is 1 to 65535 and the
     * right part 0 to 65535, so "1.0" passes and "0.1" fails.
     */
    @NotNull(message = "VAL.nullValue")
    // Either a plain AS number (1 to 4294967295) or asdot notation (X.Y, each part up to 65535)
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE , message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^(([1-9]\\d{0,8}|[1-3]\\d{1,9}|4([0-1]\\d{8}|2([0-8]\\d{7}|9([0-3]\\d{6}|4([0-8]\\d{5}|9([0-5]\\d{4}|6([0-6]\\d{3}|7([0-1]\\d{2}|2([0-8]\\d{1}|9[0-5]{1})))))))))$)|(^(?:(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|[1-9]))\\.(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|\\d)))$)",
            message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @JsonPropertyDescription("Represents the number of an autonomous system to prepend to the AS_PATH attribute. The range of values for this argument is any valid autonomous system number from 1 to 4294967295 or 1.0 to XX.YY.")
    private String localAsNumber;

    /**
     * Required, so a client must send one of the four NeighborLocalAsOption constants, NONE
     * included.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Allows a router to appear to be a member of AS. Setting NO_PREPEND  does not prepend local-as to updates from ebgp neighbor. Setting REPLACE_AS replaces real AS with local AS in the EBGP updates also includes no-prepend. Setting DUAL_AS accepts either real AS or local AS from the ebgp neighbor also includes no-prepend and replace-as.")
    private NeighborLocalAsOption neighborLocalAsOption;

    public NeighborLocalAsOption getNeighborLocalAsOption() {
        return neighborLocalAsOption;
    }

    public void setNeighborLocalAsOption(NeighborLocalAsOption neighborLocalAsOption) {
        this.neighborLocalAsOption = neighborLocalAsOption;
    }

    public String getLocalAsNumber() {
        return localAsNumber;
    }

    public void setLocalAsNumber(String localAsNumber) {
        this.localAsNumber = localAsNumber;
    }
}
