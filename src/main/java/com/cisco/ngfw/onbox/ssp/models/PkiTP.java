/*
 * Jackson-bound record holding a certificate chain and a dn, both as strings; the chain text is
 * stored as received, with no parsing.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PkiTP extends SSPEntity {

  private String certChain;
  private String dn;

  public String getCertChain() {
    return certChain;
  }

  public void setCertChain(String certChain) {
    this.certChain = certChain;
  }

  public String getDn() {
    return dn;
  }

  public void setDn(String dn) {
    this.dn = dn;
  }
}
