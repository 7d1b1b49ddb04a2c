/*
 * Distinguished-name object that groups others in a HashSet, so members have no order and
 * duplicates collapse by their equals and hashCode.
 */
package com.cisco.ngfw.onbox.models.ssl;

import java.util.HashSet;

public class DistinguishedNameGroup extends DistinguishedNameBase {

    private HashSet<DistinguishedName> distiniguishedNames = new HashSet<>();

    public HashSet<DistinguishedName> getDistiniguishedNames() {
        return distiniguishedNames;
    }

    public void setDistiniguishedNames(
            HashSet<DistinguishedName> distiniguishedNames) {
        this.distiniguishedNames = distiniguishedNames;
    }
}
