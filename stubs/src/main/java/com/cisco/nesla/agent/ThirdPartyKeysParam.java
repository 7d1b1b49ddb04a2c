// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.agent;

public class ThirdPartyKeysParam {

    private int id;
    private String name;
    private String value;
    private String routing;
    private String action;

    public void setID(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setRouting(String routing) {
        this.routing = routing;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return id + ":" + name + "=" + value + " (" + routing + "/" + action + ")";
    }
}
