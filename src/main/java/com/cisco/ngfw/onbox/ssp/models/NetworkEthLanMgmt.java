/*
 * Holds one record of seventeen String attributes behind plain getters and setters. No method
 * validates, converts or links fields, so each getter returns exactly what its setter stored, or
 * null if it was never set.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * With ignoreUnknown set, Jackson drops JSON properties that have no matching field here instead
 * of failing, so extra attributes in the input are ignored rather than rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkEthLanMgmt extends SSPEntity {
  private String dn;
  /**
   * mtu is kept as text, so a value like "9000" stays a string, and nothing checks that it is
   * numeric or within any range.
   */
  private String mtu;
  private String adminDuplex;
  private String adminSpeed;
  private String adminState;
  private String aggrPortId;
  private String chassisId;
  /**
   * errMsg and operStateReason are free text stored as received; nothing here fills them from
   * other fields such as operState.
   */
  private String errMsg;
  private String name;
  private String ifType;
  private String locale;
  private String operState;
  private String operStateReason;
  private String portId;
  private String slotId;
  private String switchId;
  private String transport;
  
  public String getDn() {
  
    return dn;
  
  }
  public void setDn(String dn) {
  
    this.dn = dn;
  
  }
  public String getMtu() {
  
    return mtu;
  
  }
  public void setMtu(String mtu) {
  
    this.mtu = mtu;
  
  }
  public String getAdminDuplex() {
  
    return adminDuplex;
  
  }
  public void setAdminDuplex(String adminDuplex) {
  
    this.adminDuplex = adminDuplex;
  
  }
  public String getAdminSpeed() {
  
    return adminSpeed;
  
  }
  public void setAdminSpeed(String adminSpeed) {
  
    this.adminSpeed = adminSpeed;
  
  }
  public String getAdminState() {
  
    return adminState;
  
  }
  public void setAdminState(String adminState) {
  
    this.adminState = adminState;
  
  }
  public String getAggrPortId() {
  
    return aggrPortId;
  
  }
  public void setAggrPortId(String aggrPortId) {
  
    this.aggrPortId = aggrPortId;
  
  }
  public String getChassisId() {
  
    return chassisId;
  
  }
  public void setChassisId(String chassisId) {
  
    this.chassisId = chassisId;
  
  }
  public String getErrMsg() {
  
    return errMsg;
  
  }
  public void setErrMsg(String errMsg) {
  
    this.errMsg = errMsg;
  
  }
  public String getName() {
  
    return name;
  
  }
  public void setName(String name) {
  
    this.name = name;
  
  }
  public String getIfType() {
  
    return ifType;
  
  }
  public void setIfType(String ifType) {
  
    this.ifType = ifType;
  
  }
  public String getLocale() {
  
    return locale;
  
  }
  public void setLocale(String locale) {
  
    this.locale = locale;
  
  }
  public String getOperState() {
  
    return operState;
  
  }
  /**
   * Setting operState does not touch operStateReason or errMsg; a caller updating one must update
   * the others itself if they are to stay consistent.
   */
  public void setOperState(String operState) {
  
    this.operState = operState;
  
  }
  public String getOperStateReason() {
  
    return operStateReason;
  
  }
  public void setOperStateReason(String operStateReason) {
  
    this.operStateReason = operStateReason;
  
  }
  public String getPortId() {
  
    return portId;
  
  }
  public void setPortId(String portId) {
  
    this.portId = portId;
  
  }
  public String getSlotId() {
  
    return slotId;
  
  }
  public void setSlotId(String slotId) {
  
    this.slotId = slotId;
  
  }
  public String getSwitchId() {
  
    return switchId;
  
  }
  public void setSwitchId(String switchId) {
  
    this.switchId = switchId;
  
  }
  public String getTransport() {
  
    return transport;
  
  }
  public void setTransport(String transport) {
  
    this.transport = transport;
  
  }
  
}
