/*
 * Models a named route map as a CLI entity holding a list of entries. Validation rules are
 * declared on the entry list and on an override of the name getter, whose name field comes from
 * the superclass.
 */
package com.cisco.ngfw.onbox.models.routemap;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.Template;
import com.cisco.ngfw.onbox.constraintvalidators.SubtypeValidation;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.Length;

@Template(name="Route Map", category="Objects")
public class RouteMap extends SmartCLIEntity {

    private static final int ROUTE_MAP_NAME_MAX_LENGTH = 57;

    @Valid
    @NotNull(message = "VAL.nullValue")
    @Size(min = 1, message = "VAL.atLeastOneEntryRequired")
    private List<RouteMapEntry> entries = new ArrayList<>();

    /**
     * Overridden only to attach checks in the SubtypeValidation group, so they run only when that
     * group is validated. The pattern must match the whole name: a letter, digit or underscore
     * first, then also dots, plus signs or hyphens, so "map_1.a" passes while "-map" and "my map"
     * fail.
     */
    @Override
    @Length(max = ROUTE_MAP_NAME_MAX_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}", groups = SubtypeValidation.class)
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML", groups = SubtypeValidation.class)
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message= "VAL.invalidObjectName|${validatedValue}|", groups = SubtypeValidation.class)
    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, so adding or removing through it changes this route map.
     */
    public List<RouteMapEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<RouteMapEntry> entries) {
        this.entries = entries;
    }

}
