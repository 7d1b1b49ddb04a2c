/*
 * Holds the name and identity source used by the user and group subclasses. The fields are
 * protected so those subclasses' constructors can assign them directly.
 */
package com.cisco.ngfw.onbox.models;

public class TrafficUserBase extends OperationalEntity {
    protected  String name;
    protected IdentitySourceBase identitySource;

    public void setIdentitySource(IdentitySourceBase identityRealm) {
        identitySource = identityRealm;
    }

    public String getName() {
        return name;

    }
    public void setName(String name) {
        this.name = name;
    }


    public IdentitySourceBase getIdentitySource() {
        return identitySource;
    }
}
