/*
 * Holds three proxy settings as text with non-null defaults; Jackson skips unknown JSON properties
 * when filling it.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HTTPProxySvc extends SSPEntity {
  /**
   * The defaults hold only until a setter runs: a new instance reads "off" and two empty strings,
   * but a setter can still store null.
   */
  private String proxyServerEnable= "off";
  private String proxyServerUrl= "";
  private String proxyServerPort= "";
  
  public String getProxyServerEnable() {
    return proxyServerEnable;
  }
  public void setProxyServerEnable(String proxyServerEnable) {
    this.proxyServerEnable = proxyServerEnable;
  }
  public String getProxyServerUrl() {
    return proxyServerUrl;
  }
  public void setProxyServerUrl(String proxyServerUrl) {
    this.proxyServerUrl = proxyServerUrl;
  }
  public String getProxyServerPort() {
    return proxyServerPort;
  }
  public void setProxyServerPort(String proxyServerPort) {
    this.proxyServerPort = proxyServerPort;
  }
}
