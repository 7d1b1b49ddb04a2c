/*
 * Jackson-bound IPv6 management interface address: dn, address, gateway, prefix, urllink,
 * bootProto and defGwUseDp, all stored as strings with plain accessors; unknown JSON properties
 * are skipped.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MgmtIPv6IfAddr extends SSPEntity {

    /**
     * No value is validated or parsed here; a malformed address or prefix is stored as given.
     */
    private String dn;

    //Interface IP Address
    private String addr;

    //The gateway of the device's network interface.
    private String defGw;

    //The prefix of the device's network interface.
    private String prefix;

    /**
     * These three have no JSON annotations, so they are bound both ways under the names of their
     * getters and setters.
     */
    private String urllink;
    private String bootProto;
    private String defGwUseDp;

    public String getDefGwUseDp() {
        return defGwUseDp;
    }

    public void setDefGwUseDp(String defGwUseDp) {
        this.defGwUseDp = defGwUseDp;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }


    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getDefGw() {
        return defGw;
    }

    public void setDefGw(String defGw) {
        this.defGw = defGw;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getUrllink() {
        return urllink;
    }

    public void setUrllink(String urllink) {
        this.urllink = urllink;
    }

    public String getBootProto() {
        return bootProto;
    }

    public void setBootProto(String bootProto) {
        this.bootProto = bootProto;
    }
}
