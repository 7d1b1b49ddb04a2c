/*
 * A local user record with encrypted current and new passwords, nested preferences, a read-only
 * role and identity source, and a set of service types, each guarded by field-level validation.
 * Its name and the rules on that name come from UserBase. copyToTarget moves the editable state
 * onto another User and leaves the target's identity fields and passwords alone.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;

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

  private EncryptedString password;
  private EncryptedString newPassword;

  @Valid
  private UserPreferences userPreferences;

  /**
   * The pattern rejects any value that contains a semicolon, so "admin;ro" fails. Because '.' does
   * not match line terminators by default, a value with a newline fails too; a null role passes
   * this check.
   */
  @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
  @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
  @ReadOnlyProperty
  private String userRole;
  
  @NotEmpty(message = "VAL.identitySourceIDIsNullOrEmpty")
  @ReadOnlyProperty
  @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
  @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
  private String identitySourceId = "";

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
   * Copies all the properties from {@code this} user to {@code target} user except nodeId, uuid,
   * name, password, newPassword and modifiedObjects.
   * 
   * @param target the user to copy the properties into
   */
  public final void copyToTarget(@NotNull User target) {
    // Spring's BeanUtils copies through matching getter and setter pairs, so nested objects such
    // as userPreferences and the service-type set end up shared by reference between both users.
    BeanUtils.copyProperties(this, target, "nodeId", "uuid", "name", "password", "newPassword",
        "modifiedObjects");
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

}
