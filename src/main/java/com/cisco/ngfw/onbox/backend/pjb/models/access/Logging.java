/*
 * Holds per-rule logging settings under the JSON names end, beginning, files, dc, snmp and syslog.
 * An instance is built either with zero defaults or from a loosely typed map, where each numeric
 * entry is kept only if it is already an Integer. Setters and getters then read and change the
 * fields directly; snmp is typed Object, so any value may be set there.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class Logging {

    @JsonProperty("end")
    private Integer end;

    @JsonProperty("beginning")
    private Integer beginning;

    @JsonProperty("files")
    private Integer files;

    @JsonProperty("dc")
    private Integer dc;

    @JsonProperty("snmp")
    private Object snmp;

    @JsonProperty("syslog")
    private String syslog;

    /**
     * Counters and snmp default to zero and syslog to null, so a fresh instance differs from one
     * built from an empty map, where every field is null.
     */
    public Logging() {
        this.end = 0;
        this.beginning = 0;
        this.files = 0;
        this.dc = 0;
        this.snmp = 0;
        this.syslog = null;
    }

    /**
     * A missing key gives null, and so does a value of another type: with "end" mapped to the
     * string "1", the cast throws ClassCastException and end becomes null.
     */
    public Logging(final Map<String, Object> map) {

        try {
            this.end = (Integer) map.get("end");
        } catch (NumberFormatException | ClassCastException ex) {
            this.end = null;
        }

        try {
            this.beginning = (Integer) map.get("beginning");
        } catch (NumberFormatException | ClassCastException ex) {
            this.beginning = null;
        }

        try {
            this.files = (Integer) map.get("files");
        } catch (NumberFormatException | ClassCastException ex) {
            this.files = null;
        }

        // syslog is the only field converted rather than cast, so any non-null value, such as the
        // Integer 1, is kept as its toString text "1".
        if (map.get("syslog") != null) {
            this.syslog = map.get("syslog").toString();
        } else {
            this.syslog = null;
        }

        try {
            this.snmp = (Integer) map.get("snmp");
        } catch (NumberFormatException | ClassCastException ex) {
            this.snmp = null;
        }

        try {
            this.dc = (Integer) map.get("dc");
        } catch (NumberFormatException | ClassCastException ex) {
            this.dc = null;
        }

    }

    public void setSnmp(final Object snmp) {
        this.snmp = snmp;
    }

    public Object getSnmp() {
        return this.snmp;
    }

    public void setSyslog(final String syslog) {
        this.syslog = syslog;
    }

    public Object getSyslog() {
        return this.syslog;
    }

    public void setEnd(final Integer end) {
        this.end = end;
    }

    public Integer getEnd() {
        return this.end;
    }

    public void setFiles(final Integer files) {
        this.files = files;
    }

    public Integer getFiles() {
        return this.files;
    }

    public void setDc(final Integer dc) {
        this.dc = dc;
    }

    public Integer getDc() {
        return this.dc;
    }

    public void setBeginning(final Integer beginning) {
        this.beginning = beginning;
    }

    public Integer getBeginning() {
        return this.beginning;
    }
}
