/*
 * Stub option that chooses which route kinds an EIGRP stub router advertises, as four independent
 * nullable flags with no validation constraints. Every field starts null rather than FALSE. Code
 * reading them must treat null as unset before unboxing, because unboxing a null Boolean throws
 * NullPointerException.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

public class EigrpStubOthers extends EigrpStubOptions {

    @JsonPropertyDescription(value = "A Boolean value, TRUE or FALSE (the default)." +
            "A TRUE value enables advertise redistributed route.")
    private Boolean redistributed;

    @JsonPropertyDescription(value = "A Boolean value, TRUE or FALSE (the default)." +
            "A TRUE value enables advertise connected route.")
    private Boolean connected;

    /**
     * A field cannot be named static, a Java keyword, so it is staticStub. The getter and setter
     * carry the same name, making the JSON property staticStub.
     */
    @JsonPropertyDescription(value = "A Boolean value, TRUE or FALSE (the default)." +
            "A TRUE value enables advertise static route.")
    private Boolean staticStub;

    @JsonPropertyDescription(value = "A Boolean value, TRUE or FALSE (the default)." +
            "A TRUE value enables advertise summary route.")
    private Boolean summary;

    public Boolean getRedistributed() {
        return redistributed;
    }

    public void setRedistributed(Boolean redistributed) {
        this.redistributed = redistributed;
    }

    public Boolean getConnected() {
        return connected;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }

    public Boolean getStaticStub() {
        return staticStub;
    }

    public void setStaticStub(Boolean staticStub) {
        this.staticStub = staticStub;
    }

    public Boolean getSummary() {
        return summary;
    }

    public void setSummary(Boolean summary) {
        this.summary = summary;
    }
}
