/*
 * Top-level DHCP relay settings: one timeout per IP version plus lists of relay servers and
 * agents. Validation checks each timeout's range, cascades into every listed server and agent, and
 * checks the inherited name through the overridden getter.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

@EOTypeInfo(eoType = "DHCPRelay")
public class DHCPRelayService extends ConfigEntity implements ExportToSqlite {

    // Range is 1 to 3600
    private static final int MIN_RELAY = 1;
    private static final int MAX_RELAY = 3600;

    /**
     * A new service holds 0 here, which is outside 1 to 3600, so both timeouts must be set before
     * validation passes; 3600 passes and 3601 fails.
     */
    @Range(min = MIN_RELAY, max = MAX_RELAY, message = "VAL.invalidRange")
    private int ipv4RelayTimeout;

    @Range(min = MIN_RELAY, max = MAX_RELAY, message = "VAL.invalidRange")
    private int ipv6RelayTimeout;

    @Valid
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private List<DHCPRelayServer> servers = new ArrayList<>();

    @Valid
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private List<DHCPRelayAgent> agents = new ArrayList<>();

    public DHCPRelayService() {
    }

    public int getIpv4RelayTimeout() {
        return ipv4RelayTimeout;
    }

    public void setIpv4RelayTimeout(int ipv4RelayTimeout) {
        this.ipv4RelayTimeout = ipv4RelayTimeout;
    }

    public int getIpv6RelayTimeout() {
        return ipv6RelayTimeout;
    }

    public void setIpv6RelayTimeout(int ipv6RelayTimeout) {
        this.ipv6RelayTimeout = ipv6RelayTimeout;
    }

    public List<DHCPRelayServer> getServers() {
        return servers;
    }

    public void setServers(List<DHCPRelayServer> servers) {
        this.servers = servers;
    }

    public List<DHCPRelayAgent> getAgents() {
        return agents;
    }

    public void setAgents(List<DHCPRelayAgent> agents) {
        this.agents = agents;
    }

    /**
     * An empty name passes; otherwise the first character is a letter, digit or underscore and the
     * rest may also use dots, plus signs and hyphens, so relay_1.a passes and .relay fails.
     */
    @Pattern(regexp = "(^$)|(^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*)",
        message = "VAL.invalidObjectName")
    @Length(max = 128,
        message = "VAL.stringTooLong|${validatedValue}|{max}")
    public String getName() {
        return name;
    }
}
