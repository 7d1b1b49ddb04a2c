package com.cisco.ngfw.onbox.backend.models.deployment;

/**
 * The type Logging base.
 */
@SuppressWarnings("unused")
public class LoggingBase implements SqliteObjectData {
    /**
     * The numeric fields default to 0 while snmp and syslog default to null. Callers must handle
     * both kinds of unset value.
     */
    private Integer end = 0;
    private Integer dc = 0;
    private String snmp = null;
    private String syslog = null;

    /**
     * Gets end.
     *
     * @return the end
     */
    public Integer getEnd() {
        return end;
    }

    /**
     * Sets end.
     *
     * @param end the end
     */
    public void setEnd(Integer end) {
        this.end = end;
    }

    /**
     * Gets dc.
     *
     * @return the dc
     */
    public Integer getDc() {
        return dc;
    }

    /**
     * Sets dc.
     *
     * @param dc the dc
     */
    public void setDc(Integer dc) {
        // The setter accepts null, which replaces the 0 default.
        this.dc = dc;
    }

    /**
     * Gets snmp.
     *
     * @return the snmp
     */
    public String getSnmp() {
        return snmp;
    }

    /**
     * Sets snmp.
     *
     * @param snmp the snmp
     */
    public void setSnmp(String snmp) {
        this.snmp = snmp;
    }

    /**
     * Gets syslog.
     *
     * @return the syslog
     */
    public String getSyslog() {
        return syslog;
    }

    /**
     * Sets syslog.
     *
     * @param syslog the syslog
     */
    public void setSyslog(String syslog) {
        this.syslog = syslog;
    }
}
