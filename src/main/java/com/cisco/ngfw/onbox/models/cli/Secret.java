/*
 * Describes a named CLI secret made of an encrypted password and an optional description. Bean
 * Validation annotations on its fields and name getter decide which values are accepted.
 */
package com.cisco.ngfw.onbox.models.cli;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * Secret parameter object.
 */
public class Secret extends ConfigEntity {

  /**
   * The description is optional but is capped at 200 characters and may contain no HTML at all.
   */
  @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
  @NgfwSafeHtml(message = "VAL.shouldNotContainHTML",
      whitelistType = NgfwSafeHtml.WhiteListType.NONE)
  private String description;

  @NotNull(message = "VAL.emptyValue")
  @Valid
  private EncryptedString password;

  /**
   * The name field comes from ConfigEntity, so this override exists to attach the constraints:
   * required, at most 128 characters, a word character first, then word characters, plus or
   * hyphen. For example "vpn-key+1" passes and "-key" fails.
   */
  @Override
  @NotNull
  @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
  @Pattern(regexp = "^\\w[\\w+-]*", message = "VAL.invalidCliObjectName|${validatedValue}|")
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public EncryptedString getPassword() {
    return password;
  }

  public void setPassword(EncryptedString password) {
    this.password = password;
  }
}
