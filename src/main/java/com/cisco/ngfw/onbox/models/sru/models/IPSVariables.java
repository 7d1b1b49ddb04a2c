/*
 * Validated container of IPS variables plus a free-text description; validation descends into each
 * nested variable, and the description is checked for semicolons and HTML.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.NonUserData;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.Valid;
import javax.validation.constraints.Pattern;

/**
 * Descriptor for a collection of IPS Variables
 *
 */

@EOTypeInfo(eoType="VariableSet")
@ApiViewerIgnore
public class IPSVariables extends ConfigEntity implements ExportToSqlite, NonUserData {

    @Valid
    private SortedSet<IPSVariableBase> intrusionVars = new TreeSet<>();

    /**
     * The pattern matches only text with no semicolon: "lan vars" passes, "a;b" fails; a line
     * break also fails since the dot excludes it, while a null description is not checked by the
     * pattern.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    public SortedSet<IPSVariableBase> getIntrusionVars() {
        return intrusionVars;
    }

    public void setIntrusionVars(SortedSet<IPSVariableBase> intrusionVars) {
        this.intrusionVars = intrusionVars;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
