/*
 * Holds an integer counter that starts at 3 and can only be incremented, plus a fixed UUID
 * constant.
 */
package com.cisco.ngfw.onbox.models;

public class RealmIdInfo extends ManagementEntity
{
    private int realmId = 3;

    public static final String DEFAULT_REALM_ID_INFO_UUID = "00000005-0000-0000-0000-000000000001";

    public int getRealmId()
    {
        return realmId;
    }

    public void incrementRealmId()
    {
        this.realmId += 1;
    }
}
