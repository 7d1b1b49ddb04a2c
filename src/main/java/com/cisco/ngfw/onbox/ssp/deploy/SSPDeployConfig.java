/*
 * Carries one generated SSP config block: a comma-joined JSON fragment, the target dn, a merge
 * level and an extra-keys string. The SSP generator fills these, and the exporter groups them by
 * dn when it writes rows.
 */
package com.cisco.ngfw.onbox.ssp.deploy;

public class SSPDeployConfig {
    public SSPDeployConfig() {}

    public SSPDeployConfig(String json, String dn, int level, String otherKeys) {
        this.json = json;
        this.dn = dn;
        this.level = level;
        this.otherKeys = otherKeys;
    }

    private String json = "";
    private String dn = "";
    private int level = 0;
    /**
     * Has no default, so it stays null unless it is set.
     */
    private String otherKeys;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getOtherKeys() {
        return otherKeys;
    }

    public void setOtherKeys(String otherKeys) {
        this.otherKeys = otherKeys;
    }

}
