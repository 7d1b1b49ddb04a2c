/*
 * A system-defined identity realm. Every instance gets realm id 0 and the same fixed name and
 * UUID.
 */
package com.cisco.ngfw.onbox.models;

public class SpecialRealm extends IdentityRealmBase {
    public SpecialRealm() {
        setRealmId(0);
        setName("Special-Identities-Realm");
        setUuid("f0550b71-0175-40fb-a34f-cbc7655b6fb5");
        setSystemDefined(true);
    }
}
