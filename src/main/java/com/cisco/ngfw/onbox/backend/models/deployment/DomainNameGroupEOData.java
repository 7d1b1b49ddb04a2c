package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.securityintelligence.DNSListType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Global whitelist/blacklist EO (Element Object) for writing into sqlite db.
 */
public class DomainNameGroupEOData extends DNSListObjectEOData {
    /**
     * Maps the global whitelist/blacklist UUID to its list type.
     * entryStr is a string containing all values in the list separated by "\n"
     */
    private static final Map<String, Integer> UUID_LIST_TYPE_MAPPING = new HashMap<>();

    /**
     * DNS list entries are separated by "\n".
     */
    private static final String EOL = "\n";
    private String entryStr;

    @JsonCreator
    public DomainNameGroupEOData(@JsonProperty("name") String name,
                                 @JsonProperty("id") String uuid,
                                 @JsonProperty("domainNames") Set<String> domainNames) {
        // Only the two UUIDs in the static mapping are supported; any other UUID gets null from
        // the map, and unboxing it into the int parameter throws NullPointerException.
        super(name, uuid, UUID_LIST_TYPE_MAPPING.get(uuid));
        // Join order follows the iteration order of the given set; a null set throws here.
        String entryStr = String.join(EOL, domainNames);
        // A trailing newline is always added, so an empty set yields just "\n" and two domains
        // yield "a\nb\n".
        setEntryStr(entryStr + EOL);
    }

    public String getEntryStr() {
        return entryStr;
    }

    public void setEntryStr(String entryStr) {
        this.entryStr = entryStr;
    }

    static {
        UUID_LIST_TYPE_MAPPING.put("663da2e4-32f4-44d2-ad1f-8d6182720d32", DNSListType.GLOBAL_WHITE_LIST.getValue());
        UUID_LIST_TYPE_MAPPING.put("ded9848d-3580-4ca1-9d3c-04113549f129", DNSListType.GLOBAL_BLACK_LIST.getValue());
    }
}
