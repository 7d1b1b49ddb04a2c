/*
 * Jackson binding target that skips unknown keys on both the outer object and Data, so extra
 * fields in a package file don't break parsing. advanced_configs stays a raw JsonNode tree to be
 * read later. rule_configs is bound to PackageIntrusionRuleConfig values keyed by their JSON keys.
 */
package com.cisco.ngfw.onbox.sru.parser.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Intrusion layer object of an SRU package file: its data section holds the description, the
 * advanced configs and the rule configs keyed by rule.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IntrusionLayer {

    private String uuid;

    private Data data;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {

        private String desc;

        private JsonNode advanced_configs;

        /**
         * Insertion-ordered, so entries iterate in the order they were added; the default keeps
         * the map empty rather than null when the key is absent.
         */
        private Map<String, PackageIntrusionRuleConfig> rule_configs = new LinkedHashMap<>();

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public JsonNode getAdvanced_configs() {
            return advanced_configs;
        }

        public void setAdvanced_configs(JsonNode advanced_configs) {
            this.advanced_configs = advanced_configs;
        }

        public Map<String, PackageIntrusionRuleConfig> getRule_configs() {
            return rule_configs;
        }

        public void setRule_configs(Map<String, PackageIntrusionRuleConfig> rule_configs) {
            this.rule_configs = rule_configs;
        }
    }
}
