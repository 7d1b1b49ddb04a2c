/*
 * Adds two- and three-letter ISO codes to the name, numeric code and deprecated flag inherited
 * through CountryBase. Jackson ignores the version and nodeId properties. Both ISO fields carry
 * the same no-semicolon and no-HTML checks used for the name.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * Country entity
 */
@JsonIgnoreProperties({"version", "nodeId"})
@ApiHttpFilterKeys({"continentuuid", "name"})
public class Country extends CountryBase {

    private static final int ISO2_MAX_LEN = 2;

    private static final int ISO3_MAX_LEN = 3;

    // Allows at most 2 characters, rejects HTML, and rejects any semicolon. The negative lookahead
    // is tested before each character, so "U;" fails and "US" passes. A null value passes these
    // constraints.
    @Length(max = ISO2_MAX_LEN, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String iso2;

    // Uses the same rules as iso2 with a limit of 3 characters. For example, "USA" passes and
    // "USAA" fails the length check.
    @Length(max = ISO3_MAX_LEN, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String iso3;

    // Fills the inherited name and code fields directly. It does not set deprecated, so that stays
    // null.
    public Country(String name, Integer code, String iso2, String iso3) {
        this.name = name;
        this.code = code;
        this.iso2 = iso2;
        this.iso3 = iso3;
    }

    public Country() {
    }

    public String getIso2() {
        return iso2;
    }

    public void setIso2(String iso2) {
        this.iso2 = iso2;
    }

    public String getIso3() {
        return iso3;
    }

    public void setIso3(String iso3) {
        this.iso3 = iso3;
    }
}
