/*
 * Jackson binding target that reads only uuid, revision and the data section, skipping unknown
 * keys at both levels. Values come straight from the file with no checks or defaults.
 */
package com.cisco.ngfw.onbox.sru.parser.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Rule classification object of an SRU package file: uuid and revision at the top level, name,
 * priority and description in its data section.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleClassificationModel {

    private String uuid;

    /**
     * Bound as text, so a numeric revision in the file, such as 3, arrives as "3".
     */
    private String revision;

    /**
     * Null when the file has no data section, so getData().getName() needs a check first.
     */
    private Data data;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {

        private String name;

        /**
         * Boxed Integer, so it is null when the file gives no priority, which is distinct from
         * priority 0.
         */
        private Integer priority;

        private String description;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getPriority() {
            return priority;
        }

        public void setPriority(Integer priority) {
            this.priority = priority;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
