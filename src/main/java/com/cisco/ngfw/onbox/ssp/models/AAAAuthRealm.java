/*
 * Jackson-bound model of the authentication realm. It holds a list of realm config entries. Each
 * entry is prefilled with a default login value and a path value, so a new entry, or one read from
 * JSON that lacks those fields, still carries them.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AAAAuthRealm extends SSPEntity {

    private List<AAAAuthRealmConfig> aaaAuthRealm;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AAAAuthRealmConfig extends SSPEntity {
        /**
         * This default is kept when incoming JSON omits the property, because Jackson calls only
         * the setters for fields that are present.
         */
        private String defLogin = "local";

        private String dn = "sys/auth-realm";

        public AAAAuthRealmConfig() {
        }

        public String getDefLogin() {
            return defLogin;
        }

        public void setDefLogin(String defLogin) {
            this.defLogin = defLogin;
        }

        public String getDn() {
            return dn;
        }

        public void setDn(String dn) {
            this.dn = dn;
        }
    }

    public List<AAAAuthRealmConfig> getAaaAuthRealm() {
        return aaaAuthRealm;
    }

    public void setAaaAuthRealm(List<AAAAuthRealmConfig> aaaAuthRealm) {
        this.aaaAuthRealm = aaaAuthRealm;
    }
}
