/*
 * Local user account model, checked by bean-validation annotations and ordered by comparing fields
 * one at a time. It holds encrypted current and new passwords, nested preferences, a read-only
 * role and identity source id, and the set of service types the user has. copyToTarget moves
 * editable state onto another User and leaves that user's identity and credentials in place.
 * compareTo orders users by name, uuid, identity source, role and then preferences.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.google.common.collect.ComparisonChain;

import java.util.Set;
import java.util.TreeSet;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.BeanUtils;
import org.springframework.data.annotation.ReadOnlyProperty;

@EOTypeInfo(eoType = "LocalUser")
public class User extends UserBase implements ExportToSqlite, TrafficIdentity {

    /**
     * Current and pending passwords are both held encrypted, and copyToTarget never copies either
     * one.
     */
    private EncryptedString password;
    private EncryptedString newPassword;

    @Valid
    private UserPreferences userPreferences;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @FtsIgnore
    @ReadOnlyProperty
    private String userRole;

    /**
     * Starts empty, so NotEmpty fails validation until a real id is set.
     */
    @NotEmpty(message = "VAL.identitySourceIDIsNullOrEmpty")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @FtsIgnore
    @ReadOnlyProperty
    private String identitySourceId = "";

    /**
     * The default TreeSet keeps the types in enum order, RA_VPN before MGMT, and drops duplicates.
     * It must hold at least one type to pass validation.
     */
    @NotEmpty(message = "VAL.userServiceTypesIsNullOrEmpty")
    private Set<UserServiceType> userServiceTypes = new TreeSet<>();


    public String getIdentitySourceId() {
        return identitySourceId;
    }

    public void setIdentitySourceId(String identitySourceId) {
        this.identitySourceId = identitySourceId;
    }

    public EncryptedString getPassword() {
        return password;
    }

    public void setPassword(EncryptedString password) {
        this.password = password;
    }

    public EncryptedString getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(EncryptedString newPassword) {
        this.newPassword = newPassword;
    }

    /**
     * Spring BeanUtils copies every other readable property onto target. It skips the node id,
     * uuid, name, both passwords and modifiedObjects, so the target keeps its identity and
     * credentials.
     */
    public final void copyToTarget(@NotNull User target) {
        BeanUtils.copyProperties(this, target, "nodeId", "uuid", "name", "password", "newPassword", "modifiedObjects");
    }

    public UserPreferences getUserPreferences() {
        return userPreferences;
    }

    public void setUserPreferences(UserPreferences userPreferences) {
        this.userPreferences = userPreferences;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public Set<UserServiceType> getUserServiceTypes() {
        return userServiceTypes;
    }

    public void setUserServiceTypes(Set<UserServiceType> userServiceTypes) {
        this.userServiceTypes = userServiceTypes;
    }

    /**
     * Casts other to User, so any other type throws ClassCastException. Null strings become empty
     * before comparing, so a null name ties with an empty one. ComparisonChain stops at the first
     * difference: names alice and bob give a negative result with no further checks. Equal names
     * fall through to uuid, identity source and role, and finally to UserPreferences.compareTo,
     * which yields only 0 or -1.
     */
    public int compareTo(Object other) {
        User o = (User) other;
        String lName = null == this.getName() ? "" : this.getName();
        String rName = null == o.getName() ? "" : o.getName();
        String lUuid = null == this.getUuid() ? "" : this.getUuid();
        String rUuid = null == o.getUuid() ? "" : o.getUuid();
        String lId = null == this.getIdentitySourceId() ? "" : this.getIdentitySourceId();
        String rId = null == o.getIdentitySourceId() ? "" : o.getIdentitySourceId();
        String lUserRole = null == this.getUserRole() ? "" : this.getUserRole();
        String rUserRole = null == o.getUserRole() ? "" : o.getUserRole();
        return ComparisonChain.start()
                .compare(lName, rName)
                .compare(lUuid, rUuid)
                .compare(lId, rId)
                .compare(lUserRole, rUserRole)
                .compare(this.getUserPreferences(), o.getUserPreferences())
                .result();
    }

}
