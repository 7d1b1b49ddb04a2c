/*
 * Carries one port record as a flat set of text attributes plus one nested EtherPIoEquipmentXcvr
 * object, each read and written through a matching getter and setter pair. No method validates,
 * converts or derives a value: every setter stores its argument as given, null included, and every
 * getter returns what was stored. No field has an initializer, so anything never set reads back as
 * null, and callers must null-check before comparing or parsing.
 */
package com.cisco.ngfw.onbox.ssp.models;

/**
 * Adds no constructor of its own, so instances come from the implicit no-argument constructor and
 * are filled in field by field through the setters.
 */
public class EtherPIo extends SSPEntity
{
  /**
   * Every field from here through xcvrType is a String, even ones that read as numbers, flags or
   * states, so any ordering, arithmetic or range check must happen in the caller after parsing.
   */
  private String adminState;
  private String aggrPortId;
  private String adminTransport;
  private String chassisId;
  private String dn;
  private String encap;
  private String ftwPhyDn;
  private String ifType;
  /**
   * Kept as text rather than a boolean, so it may hold any string; compare it as a string and
   * expect null when unset.
   */
  private String isPortChannelMember;
  private String lc;
  private String locale;
  private String mac;
  private String mode;
  private String model;

  private String name;
  private String operDuplex;
  private String operSpeed;
  private String operState;
  private String portId;
  private String revision;
  private String serial;
  private String slotId;
  private String stateQual;
  private String switchId;
  private String transport;
  private String ts;
  private String type;
  private String unidentifiedFru;
  private String unifiedPort;
  private String urllink;
  private String vendor;
  private String xcvrType;
  /**
   * The only non-String field; it holds a reference to a nested object, not a copy of its values.
   */
  private EtherPIoEquipmentXcvr equipmentXcvr;
  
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
  public String getAdminTransport() {
  
    return adminTransport;
  
  }
  public void setAdminTransport(String adminTransport) {
  
    this.adminTransport = adminTransport;
  
  }
  public String getChassisId() {
  
    return chassisId;
  
  }
  public void setChassisId(String chassisId) {
  
    this.chassisId = chassisId;
  
  }
  public String getDn() {
  
    return dn;
  
  }
  public void setDn(String dn) {
  
    this.dn = dn;
  
  }
  public String getEncap() {
  
    return encap;
  
  }
  public void setEncap(String encap) {
  
    this.encap = encap;
  
  }
  public String getFtwPhyDn() {
  
    return ftwPhyDn;
  
  }
  public void setFtwPhyDn(String ftwPhyDn) {
  
    this.ftwPhyDn = ftwPhyDn;
  
  }
  public String getIfType() {
  
    return ifType;
  
  }
  public void setIfType(String ifType) {
  
    this.ifType = ifType;
  
  }
  /**
   * Under JavaBean naming this pair exposes the property isPortChannelMember: because the getter
   * starts with get, the is prefix stays part of the property name.
   */
  public String getIsPortChannelMember() {
  
    return isPortChannelMember;
  
  }
  public void setIsPortChannelMember(String isPortChannelMember) {
  
    this.isPortChannelMember = isPortChannelMember;
  
  }
  public String getLc() {
  
    return lc;
  
  }
  public void setLc(String lc) {
  
    this.lc = lc;
  
  }
  public String getLocale() {
  
    return locale;
  
  }
  public void setLocale(String locale) {
  
    this.locale = locale;
  
  }
  public String getMac() {
  
    return mac;
  
  }
  public void setMac(String mac) {
  
    this.mac = mac;
  
  }
  public String getMode() {
  
    return mode;
  
  }
  public void setMode(String mode) {
  
    this.mode = mode;
  
  }
  public String getModel() {
  
    return model;
  
  }
  public void setModel(String model) {
  
    this.model = model;
  
  }
  public String getName() {
  
    return name;
  
  }
  public void setName(String name) {
  
    this.name = name;
  
  }
  public String getOperDuplex() {
  
    return operDuplex;
  
  }
  public void setOperDuplex(String operDuplex) {
  
    this.operDuplex = operDuplex;
  
  }
  /**
   * Returns the stored text with no unit conversion; a caller that needs a number must parse it
   * and handle null or non-numeric text itself.
   */
  public String getOperSpeed() {
  
    return operSpeed;
  
  }
  public void setOperSpeed(String operSpeed) {
  
    this.operSpeed = operSpeed;
  
  }
  public String getOperState() {
  
    return operState;
  
  }
  public void setOperState(String operState) {
  
    this.operState = operState;
  
  }
  public String getPortId() {
  
    return portId;
  
  }
  public void setPortId(String portId) {
  
    this.portId = portId;
  
  }
  public String getRevision() {
  
    return revision;
  
  }
  public void setRevision(String revision) {
  
    this.revision = revision;
  
  }
  public String getSerial() {
  
    return serial;
  
  }
  public void setSerial(String serial) {
  
    this.serial = serial;
  
  }
  public String getSlotId() {
  
    return slotId;
  
  }
  public void setSlotId(String slotId) {
  
    this.slotId = slotId;
  
  }
  public String getStateQual() {
  
    return stateQual;
  
  }
  public void setStateQual(String stateQual) {
  
    this.stateQual = stateQual;
  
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
  public String getTs() {
  
    return ts;
  
  }
  public void setTs(String ts) {
  
    this.ts = ts;
  
  }
  public String getType() {
  
    return type;
  
  }
  public void setType(String type) {
  
    this.type = type;
  
  }
  public String getUnidentifiedFru() {
  
    return unidentifiedFru;
  
  }
  public void setUnidentifiedFru(String unidentifiedFru) {
  
    this.unidentifiedFru = unidentifiedFru;
  
  }
  public String getUnifiedPort() {
  
    return unifiedPort;
  
  }
  public void setUnifiedPort(String unifiedPort) {
  
    this.unifiedPort = unifiedPort;
  
  }
  /**
   * The link is only a string; nothing here parses or checks it as a URL.
   */
  public String getUrllink() {
  
    return urllink;
  
  }
  public void setUrllink(String urllink) {
  
    this.urllink = urllink;
  
  }
  public String getVendor() {
  
    return vendor;
  
  }
  public void setVendor(String vendor) {
  
    this.vendor = vendor;
  
  }
  public String getXcvrType() {
  
    return xcvrType;
  
  }
  public void setXcvrType(String xcvrType) {
  
    this.xcvrType = xcvrType;
  
  }
  /**
   * Returns the same object that was set, so changes made through it show up in this record as
   * well.
   */
  public EtherPIoEquipmentXcvr getEquipmentXcvr() {
  
    return equipmentXcvr;
  
  }
  /**
   * Stores the caller's reference, not a copy, so later changes the caller makes to that object
   * are seen here; passing null clears it.
   */
  public void setEquipmentXcvr(EtherPIoEquipmentXcvr equipmentXcvr) {
  
    this.equipmentXcvr = equipmentXcvr;
  
  }
  
}
