package com.cisco.ngfw.onbox.backend.models.deployment;

/**
 * Logging settings stored with each blacklist and with DNS. The Integer flags use 0 and 1. snmp
 * and syslog hold uuids or null, and the constructors set syslog from the syslog server's uuid.
 */
public class SecurityIntelligenceLogging implements SqliteObjectData
{
    private Integer enabled=0;
    private Integer dc=0;
    private String snmp=null;
    private String syslog=null;

    /**
     * @return the enabled
     */
    public Integer getEnabled()
    {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(Integer enabled)
    {
        this.enabled=enabled;
    }

    /**
     * @return the dc
     */
    public Integer getDc()
    {
        return dc;
    }

    /**
     * @param dc the dc to set
     */
    public void setDc(Integer dc)
    {
        this.dc=dc;
    }

    /**
     * @return the snmp
     */
    public String getSnmp()
    {
        return snmp;
    }

    /**
     * @param snmp the snmp to set
     */
    public void setSnmp(String snmp)
    {
        this.snmp=snmp;
    }

    /**
     * @return the syslog
     */
    public String getSyslog()
    {
        return syslog;
    }

    /**
     * @param syslog the syslog to set
     */
    public void setSyslog(String syslog)
    {
        this.syslog=syslog;
    }
}
