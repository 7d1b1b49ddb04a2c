/*
 * VLAN tag whose text value holds a single VLAN id or a "start-end" range. toVlanIdArray expands
 * that text into the list of ids it covers, returning null whenever the text cannot be read.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlanTag extends VlanTagBase {

    private static Logger logger = LoggerFactory.getLogger(VlanTag.class);

    /** Largest value of the 12-bit 802.1Q VLAN identifier field. */
    private static final int MAX_VLAN_ID_FIELD = 4095;

    /**
     * The value must not contain a semicolon or HTML. Its numeric form is not validated here.
     */
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String value;

    public VlanTag() {

    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int[] toVlanIdArray() {
        // Null, empty or whitespace-only values yield null rather than an empty array.
        String trimmedVal = value == null ? "" : value.trim();
        if (trimmedVal.isEmpty()) {
            return null;
        }

        try {
            // attempt to parse it as an integer
            int vlanId = Integer.parseInt(trimmedVal);
            return new int[] { vlanId };
        } catch (NumberFormatException exp) {
            // A failed single-number parse is logged and then retried as a range.
            logger.error("NumberFormatException", exp);
        }

        // otherwise treat it as a "start-end" range
        String[] toks = trimmedVal.split("-");
        // Exactly two pieces are required, so "1-2-3" or "5-" returns null.
        if (toks.length != 2) {
            return null;
        }

        try {
            int vlanStart = Integer.parseInt(toks[0].trim());
            int vlanEnd = Integer.parseInt(toks[1].trim());
            // Each end must be between 0 and 4095 inclusive. "0-4096" returns null.
            if (vlanStart < 0 || vlanEnd < 0 || vlanStart > MAX_VLAN_ID_FIELD || vlanEnd > MAX_VLAN_ID_FIELD) {
                return null;
            }

            // Builds every id from start to end inclusive. "10-12" gives [10, 11, 12], and a
            // reversed range like "12-10" gives an empty array.
            final int[] arr = new int[vlanEnd < vlanStart ? 0 : (vlanEnd - vlanStart + 1)];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = vlanStart + i;
            }

            return arr;
        } catch (NumberFormatException ex) {
            // A non-numeric end, as in "a-5", is logged and the method returns null.
            logger.error("NumberFormatException", ex);
        }

        return null;
    }
}
