/*
 * Jackson target that binds only uuid and data.name and ignores every other key on both levels. A
 * missing data section leaves getData null, so callers must check it before reading the name.
 */
package com.cisco.ngfw.onbox.sru.parser.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Intrusion policy object of an SRU package file: uuid at the top level, name in its data section.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParserIntrusionPolicy {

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

        /**
         * Stays null when the data section has no name key.
         */
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
