package com.cisco.ngfw.onbox.models.routing.prefixfilter;

import com.cisco.ngfw.onbox.models.ipprefix.IPV6PrefixList;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * The {@link IPV6PrefixListFilter} class bridges the {@link PrefixListFilter} class to an
 * IPV6 specific prefix list.
 */
public class IPV6PrefixListFilter extends PrefixListFilter {

    /**
     * Null fails validation with the nullValue message key.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("An instance of type {@link IPV6PrefixList} that specifies the IPV6 PrefixList")
    private IPV6PrefixList prefixList;

    /**
     * This is a getter method for {@link #prefixList}, which is the IPV6PrefixList
     * prefixList.
     * @return IPV6PrefixList, prefixList.
     */
    public IPV6PrefixList getPrefixList() {
        return prefixList;
    }

    /**
     * This is a setter method for {@link #prefixList}, which is the IPV6PrefixList
     * prefixList.
     * @param prefixList IPV6PrefixList to be set for prefixList.
     */
    public void setPrefixList(IPV6PrefixList prefixList) {
        this.prefixList = prefixList;
    }
}
