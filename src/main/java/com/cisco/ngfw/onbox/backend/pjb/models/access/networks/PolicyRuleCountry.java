/*
 * Builds a single-country entry from JSON, always typed GEO_LITERAL whatever type is supplied,
 * with value holding code as text.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PolicyRuleCountry extends BaseNetwork {

    private String iso2;
    private String flag;

    public String getIso2() {
        return iso2;
    }

    public void setIso2(String iso2) {
        this.iso2 = iso2;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    @JsonCreator
    public PolicyRuleCountry(@JsonProperty("id") final String uuid, @JsonProperty("name") final String name, @JsonProperty("type") final String ignoreType, @JsonProperty("code") final Integer code,
            @JsonProperty("iso2") final String countryISO2, @JsonProperty("iso3") final String iso3) {

        this.type = BaseNetworkType.GEO_LITERAL;

        // this is not iso3 input is iso2
        this.iso2 = countryISO2;

        // The iso3 JSON property is stored in flag, while iso2 comes from the iso2 property.
        this.flag = iso3;

        this.name = name;
        // A null code leaves value null; code 5 gives value "5".
        this.value = (code == null) ? null : code.toString();
    }
}
