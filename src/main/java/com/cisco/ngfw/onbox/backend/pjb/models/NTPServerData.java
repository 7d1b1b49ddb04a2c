/*
 * Holds NTP server names as PerlObjectData; the setter keeps the caller's list itself, so later
 * changes to that list show through here.
 */
package com.cisco.ngfw.onbox.backend.pjb.models;

import java.util.List;

public class NTPServerData implements PerlObjectData {

  private List<String> serverName;

  public void setServerName(List<String> serverName) {
    this.serverName = serverName;
  }
  
  public List<String> getServerName() {
    return serverName;
  }
}
