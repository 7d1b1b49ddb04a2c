/*
 * MD5 authentication settings that add a key identifier and a secret to the fields inherited from
 * AuthenticationBase. Both start null and carry @NotNull with the VAL.nullValue message, so
 * validation fails until both are set.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.cli.Secret;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class MD5Authentication extends AuthenticationBase {
  @NotNull(message = "VAL.nullValue")
  @Range(min = 1, max = 255)
  @JsonPropertyDescription("The identifier to associate with the message-digest key for MD5 authentication. Ranges from 1 to 255")
  private Short md5KeyId;

  /**
   * Only non-null is checked here; this class does not inspect the content of the secret.
   */
  @NotNull(message = "VAL.nullValue")
  @JsonPropertyDescription("An object of type secret that supplies the password to use while configuring the " +
          "message-digest password for OSPF MD5 authentication. The password can be up to sixteen ascii characters, " +
          "but cannot start with a number immediately followed by space")
  private Secret md5Key;

  public Short getMd5KeyId() {
    return md5KeyId;
  }

  public void setMd5KeyId(Short md5KeyId) {
    this.md5KeyId = md5KeyId;
  }

  public Secret getMd5Key() {
    return md5Key;
  }

  public void setMd5Key(Secret md5Key) {
    this.md5Key = md5Key;
  }
}
