/*
 * Model of a role with a validated name and a permission list that starts empty; permissions are
 * appended through addPermission or replaced wholesale by setPermissions.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Pattern;

/**
 * Model of a user role: its name and the permissions it holds on resources and resource groups.
 */
public class UserRole extends ManagementEntity {

    /**
     * A name containing a semicolon or a line break fails; a null name passes, since nothing here
     * requires one.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    private List<Permission> permissions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }

    /**
     * Appends to whatever list is stored, including one handed to setPermissions, without checking
     * duplicates; after setPermissions(null) it throws NullPointerException.
     */
    public void addPermission(Permission permission) {
        this.permissions.add(permission);
    }
}
