/*
 * Holds the names in a HashSet, so duplicates collapse and order is not kept. String equality is
 * case-sensitive, so "Example.com" and "example.com" stay two entries.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExportToSqlite;

import java.util.HashSet;
import java.util.Set;

/**
 * A group of domain names for the DNS rules; the global do-not-block and block groups are made at
 * bootstrap.
 */
@EOTypeInfo(eoType = "DNSListObject")
public class DomainNameGroup extends ConfigEntity implements SecurityIntelligenceDNS, ExportToSqlite {

    private Set<String> domainNames = new HashSet<>();

    public Set<String> getDomainNames() {
        return domainNames;
    }

    public void setDomainNames(Set<String> domainNames) {
        this.domainNames = domainNames;
    }
}
