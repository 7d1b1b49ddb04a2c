/*
 * A UDP port object that holds one port string, required non-null and checked by the port and HTML
 * validation annotations, and that always reports itself as eligible for Lina-only deployment.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;
import com.cisco.ngfw.onbox.annotations.Port;

import javax.validation.constraints.NotNull;

public class UDPPortObject extends GenericPortObject implements ExportToSqlite {

  @NotNull
  @Port
  @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
  private String port;

  public String getPort() {
    return port;
  }

  public void setPort(String portRange) {
    this.port = portRange;
  }

  @Override
  public boolean eligibleForLinaOnlyDeployment() {
    return true;
  }
}
