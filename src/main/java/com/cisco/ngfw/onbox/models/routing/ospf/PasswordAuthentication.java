/*
 * Plain-text password authentication that adds one secret to the fields inherited from
 * AuthenticationBase. The secret starts null and must be set before validation passes, which
 * otherwise fails with the VAL.nullValue message.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.cli.Secret;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

public class PasswordAuthentication extends AuthenticationBase {
  @NotNull(message = "VAL.nullValue")
  @JsonPropertyDescription("An object of type secret that supplies the password to use while configuring the " +
          "plain-text password for OSPF authentication. The password can be up to eight ascii characters, but cannot "
          + "start with a number immediately followed by space")
  private Secret authKey;

  public Secret getAuthKey() {
    return authKey;
  }

  public void setAuthKey(Secret authKey) {
    this.authKey = authKey;
  }
}
