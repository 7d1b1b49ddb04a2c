/*
 * Holds one DHCP server entry as a Neo4j node: the interface it serves, an on/off flag and the
 * address pool it hands out. Each field carries Bean Validation constraints, so a validator
 * rejects an entry whose interface, flag or pool is null.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.IPAddressRange;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import javax.validation.constraints.NotNull;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
@JsonTypeIdResolver(EntityTypeResolver.class)
public class DHCPServer extends NestedEntity implements DbEntityReference {

    /**
     * Read and written in JSON under the key "interface"; required, and further restricted by the
     * two interface annotations.
     */
    @NotNull
    @NotHAInterface
    @NotMemberInterface(dependingObjectName = "DHCP server")
    @JsonProperty("interface")
    private AddressableNetworkInterface intf;

    /**
     * Starts false, so a new entry is off until set; an explicit null fails the not-null
     * constraint.
     */
    @NotNull
    private Boolean enableDHCP = false;

    /**
     * Required, and must also pass the range and no-HTML checks named by its annotations.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @IPAddressRange
    private String addressPool;

    public DHCPServer() {
    }

    public AddressableNetworkInterface getIntf() {
        return intf;
    }

    public void setIntf(AddressableNetworkInterface intf) {
        this.intf = intf;
    }

    public Boolean getEnableDHCP() {
        return enableDHCP;
    }

    public void setEnableDHCP(Boolean enableDHCP) {
        this.enableDHCP = enableDHCP;
    }

    public String getAddressPool() {
        return addressPool;
    }

    public void setAddressPool(String addressPool) {
        this.addressPool = addressPool;
    }
}
