/*
 * Represents a container of manual NAT rules, with bookkeeping that is hidden from JSON: head and
 * tail uuids, a running count of contained rules, and a list of signature entries. Each entry is a
 * key and a signature joined by one colon. getRuleSignatureMap parses that list into a map, and
 * setRuleSignatureMap rebuilds the list from a map, so the list is the stored form and the map is
 * the working view.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManualNatRuleContainer extends ConfigEntity implements ContainerObject<ManualNatRule> {
    private Boolean afterAuto = false;
    @JsonIgnore
    private String containedHeadUuid = null;
    @JsonIgnore
    private String containedTailUuid = null;
    @JsonIgnore
    private Integer containedCount = 0;
    @JsonIgnore
    private List<String> manualNatRuleSignatures = new ArrayList<>();

    public Boolean getAfterAuto() {
        return afterAuto;
    }

    public void setAfterAuto(Boolean afterAuto) {
        this.afterAuto = afterAuto;
    }

    public List<String> getManualNatRuleSignatures() {
        return manualNatRuleSignatures;
    }

    public void setManualNatRuleSignatures(List<String> manualNatRuleSignatures) {
        this.manualNatRuleSignatures = manualNatRuleSignatures;
    }

    @JsonIgnore
    public Map<String, String> getRuleSignatureMap() {
        // A null list yields an empty map rather than null.
        if (manualNatRuleSignatures == null)
            return new HashMap<>(0);

        Map<String, String> map = new HashMap<>(manualNatRuleSignatures.size());
        for (String entry : manualNatRuleSignatures) {
            // split drops trailing empty strings, so "k:" gives one token and throws, and a key or
            // signature that holds another colon gives three tokens and throws; for a duplicate
            // key, the last entry wins.
            String[] toks = entry.split(":");
            if (toks.length != 2) {
                throw new IllegalStateException("Invalid rule signature entry: " + entry);
            }
            String key = toks[0];
            map.put(key, toks[1]);
        }
        return map;
    }

    @JsonIgnore
    public void setRuleSignatureMap(Map<String, String> ruleRootnodeIdToSignatureMap) {
        if (ruleRootnodeIdToSignatureMap == null) {
            manualNatRuleSignatures = new ArrayList<>(0);
            return;
        }

        // Entries follow the map's key iteration order; a null signature is written as the text
        // null.
        manualNatRuleSignatures = new ArrayList<>(ruleRootnodeIdToSignatureMap.size());
        for (String key : ruleRootnodeIdToSignatureMap.keySet()) {
            StringBuilder sb = new StringBuilder("");
            sb.append(key).append(':').append(ruleRootnodeIdToSignatureMap.get(key));
            manualNatRuleSignatures.add(sb.toString());
        }
    }

    public String getContainedHeadUuid() {
        return containedHeadUuid;
    }

    public void setContainedHeadUuid(String containedHeadUuid) {
        this.containedHeadUuid = containedHeadUuid;
    }

    public String getContainedTailUuid() {
        return containedTailUuid;
    }

    public void setContainedTailUuid(String containedTailUuid) {
        this.containedTailUuid = containedTailUuid;
    }

    public Integer getContainedCount() {
        return containedCount;
    }

    public void setContainedCount(Integer containedCount) {
        this.containedCount = containedCount;
    }

    /**
     * Pre-increment on the boxed count returns the new value, for example 0 becomes 1; a null
     * count throws NullPointerException on unboxing.
     */
    public Integer incrementContainedCount() {
        return ++this.containedCount;
    }

    /**
     * There is no floor at zero: decrementing from 0 returns -1.
     */
    public Integer decrementContainedCount() {
        return --this.containedCount;
    }
}
