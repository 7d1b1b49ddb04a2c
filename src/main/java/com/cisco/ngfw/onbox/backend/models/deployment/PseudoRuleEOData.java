package com.cisco.ngfw.onbox.backend.models.deployment;

/**
 * A rule made up for one security intelligence list (network, URL or DNS feed, object or group),
 * so that events can name the list that matched: its rule id, the list name, uuid and kind.
 */
public class PseudoRuleEOData {

    public static final String NETWORK_TYPE = "network";
    public static final String URL_TYPE = "url";
    public static final String DNS_TYPE = "dns";

    private long ruleId;

    private String name;

    private String uuid;

    private String type;

    public PseudoRuleEOData(long ruleId, String name, String uuid, String type) {
        this.ruleId = ruleId;
        this.name = name;
        this.uuid = uuid;
        this.type = type;
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
