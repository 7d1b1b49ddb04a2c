package com.cisco.ngfw.onbox.models;

/**
 * @brief Contains uuid information for an Intrusion Rule
 * 
 *
 */
public class IntrusionRuleUuidInfo {
    /**
     * Both values are plain strings with no format check; either may be null until set.
     */
    private String uuid;
    private String revUuid;
    
    /**
     * @return uuid
     */
    public String getUuid() {
        return uuid;
    }
    
    /**
     * @param uuid
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    /**
     * @return revUuid
     */
    public String getRevUuid() {
        return revUuid;
    }
    
    /**
     * @param revUuid
     */
    public void setRevUuid(String revUuid) {
        this.revUuid = revUuid;
    }
}
