package com.cisco.ngfw.onbox.models.routing.prefixfilter;

import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * The {@link IPV4PrefixListFilter} class bridges the {@link PrefixListFilter} class to an
 * IPV4 specific prefix list.
 */
public class IPV4PrefixListFilter extends PrefixListFilter {

    /**
     * Null fails validation with the nullValue message key.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("An instance of type {@link IPV4PrefixList} that specifies the IPV4 PrefixList")
    private IPV4PrefixList prefixList;

    /**
     * This is a getter method for {@link #prefixList}, which is the IPV4PrefixList
     * prefixList.
     * @return IPV4PrefixList, prefixList.
     */
    public IPV4PrefixList getPrefixList() {
        return prefixList;
    }

    /**
     * This is a setter method for {@link #prefixList}, which is the IPV4PrefixList
     * prefixList.
     * @param prefixList IPV4PrefixList to be set for prefixList.
     */
    public void setPrefixList(IPV4PrefixList prefixList) {
        this.prefixList = prefixList;
    }
}
