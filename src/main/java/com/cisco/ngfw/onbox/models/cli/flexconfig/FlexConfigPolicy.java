/*
 * Config entity naming a policy that gathers FlexConfig objects into a sorted set, with the same
 * name rules as FlexConfigObject.
 */
package com.cisco.ngfw.onbox.models.cli.flexconfig;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class FlexConfigPolicy extends ConfigEntity {

    /**
     * A TreeSet with no comparator orders objects by their compareTo, and objects that compare
     * equal are stored only once.
     */
    private SortedSet<FlexConfigObject> flexConfigObjects = new TreeSet<>();

    @Override
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SortedSet<FlexConfigObject> getFlexConfigObjects() {
        return flexConfigObjects;
    }

    /**
     * Stores the given set as is, so its ordering comes from whatever comparator the caller's set
     * was built with.
     */
    public void setFlexConfigObjects(SortedSet<FlexConfigObject> flexConfigObjects) {
        this.flexConfigObjects = flexConfigObjects;
    }
}
