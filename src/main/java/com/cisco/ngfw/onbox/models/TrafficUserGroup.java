/*
 * Like TrafficUser, except the realm argument is typed IdentityRealmBase and is stored in the
 * inherited identity source field.
 */
package com.cisco.ngfw.onbox.models;

public class TrafficUserGroup extends TrafficUserBase {
    public TrafficUserGroup(String groupname, IdentityRealmBase identityRealm, String uuid) {
        this.name = groupname;
        this.identitySource = identityRealm;
        this.setUuid(uuid);
    }
}
