/*
 * Holds ObjectInfo, a plain value holder for one exported object's uuid, Java type, eo type and
 * serialized data.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

public abstract class PolicyExporterBase {

    // Simple holder for one exported object: its uuid, java type, eo type and data.
    public static class ObjectInfo {
        private String uuid = null;
        private String javaType = null;
        private String eoType = null;
        private String data = null;

        /**
         * Leaves every field null; with no setters, values can only be given through the
         * four-argument constructor.
         */
        public ObjectInfo() {}

        public ObjectInfo(String uuid, String javaType, String eoType, String data) {
            this.uuid = uuid;
            this.javaType = javaType;
            this.eoType = eoType;
            this.data = data;
        }

        public String getUuid() {
            return uuid;
        }

        public String getJavaType() {
            return javaType;
        }

        public String getEoType() {
            return eoType;
        }

        public String getData() {
            return data;
        }
    }
}
