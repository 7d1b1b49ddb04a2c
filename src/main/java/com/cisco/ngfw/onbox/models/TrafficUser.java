/*
 * Its one constructor fills the inherited protected name and identity source fields and sets the
 * uuid from its arguments.
 */
package com.cisco.ngfw.onbox.models;

public class TrafficUser extends TrafficUserBase {
    public TrafficUser(String userName, IdentitySourceBase identityRealm, String uuid) {
        this.name = userName;
        this.identitySource = identityRealm;
        this.setUuid(uuid);
    }
}
