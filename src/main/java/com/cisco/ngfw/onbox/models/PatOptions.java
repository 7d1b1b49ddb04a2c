package com.cisco.ngfw.onbox.models;

/**
 * PAT settings: an optional pool address object plus five boxed flags that each start at false.
 * The setters accept any combination, including null flags, without checking one against another.
 */
public class PatOptions extends NestedEntity  {

    /**
     * Has no default and stays null unless set.
     */
    private NetworkObjectBase patPoolAddress;

    private Boolean interfacePat = false;

    private Boolean roundRobin = false;

    private Boolean flat = false;

    private Boolean extended = false;

    private Boolean includeReserve = false;

    public NetworkObjectBase getPatPoolAddress() {
        return patPoolAddress;
    }

    public void setPatPoolAddress(NetworkObjectBase patPoolAddress) {
        this.patPoolAddress = patPoolAddress;
    }

    public Boolean getInterfacePat() {
        return interfacePat;
    }

    public void setInterfacePat(Boolean interfacePat) {
        this.interfacePat = interfacePat;
    }

    public Boolean getRoundRobin() {
        return roundRobin;
    }

    public void setRoundRobin(Boolean roundRobin) {
        this.roundRobin = roundRobin;
    }

    public Boolean getFlat() {
        return flat;
    }

    public void setFlat(Boolean flat) {
        this.flat = flat;
    }

    public Boolean getExtended() {
        return extended;
    }

    public void setExtended(Boolean extended) {
        this.extended = extended;
    }

    public Boolean getIncludeReserve() {
        return includeReserve;
    }

    public void setIncludeReserve(Boolean includeReserve) {
        this.includeReserve = includeReserve;
    }
}
