/*
 * Jackson-bound model of a user account: name, dn, encPwd and password and expiry settings, all
 * kept as plain strings behind matching getters and setters; unknown JSON properties are ignored.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AAAUser extends SSPEntity {

    /**
     * Lifetime, expiry and status values are strings, so no parsing or range check happens here.
     */
    private String pwdLifeTime;
    private String expires;
    private String expiration;
    private String clearPwdHistory;
    private String accountStatus;

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    /**
     * Declared after its accessors; Jackson derives the JSON name from getDn and setDn, so where
     * the field sits does not matter.
     */
    private String dn;

    private String encPwd;

    public String getPwdLifeTime() {
        return pwdLifeTime;
    }

    public void setPwdLifeTime(String pwdLifeTime) {
        this.pwdLifeTime = pwdLifeTime;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getClearPwdHistory() {
        return clearPwdHistory;
    }

    public void setClearPwdHistory(String clearPwdHistory) {
        this.clearPwdHistory = clearPwdHistory;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public String getEncPwd() {
        return encPwd;
    }

    /**
     * The JSON property is encPwd, taken from the method name; the parameter name pwd has no
     * effect on binding.
     */
    public void setEncPwd(String pwd) {
        this.encPwd = pwd;
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
