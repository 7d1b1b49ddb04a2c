/*
 * Describes one extended access list entry: the inherited action plus source and destination
 * networks, source and destination ports, and logging settings. Each collection defaults to an
 * empty TreeSet, so its elements are kept in sorted order and an element that compares equal to
 * one already present is not added twice. That default TreeSet sorts by natural ordering, so
 * objects added to it must be mutually comparable. Bean validation checks the network subtypes,
 * requires a logging option and bounds the log interval.
 */
package com.cisco.ngfw.onbox.models.acl;

import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PortObjectBase;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class ExtendedAccessEntry extends AccessEntryBase {

    /**
     * Only network, host and range objects are accepted; any other subtype fails with this message
     * key.
     */
    @SupportedNetworkObject(
        allowedTypes = { NetworkObjectType.NETWORK, NetworkObjectType.HOST, NetworkObjectType.RANGE },
        message = "VAL.acRuleNetworkObjectSubtypesNotSupported")
    private SortedSet<NetworkObjectBase> sourceNetworks = new TreeSet<>();

    /**
     * Same subtype restriction as the source networks.
     */
    @SupportedNetworkObject(
        allowedTypes = { NetworkObjectType.NETWORK, NetworkObjectType.HOST, NetworkObjectType.RANGE },
        message = "VAL.acRuleNetworkObjectSubtypesNotSupported")
    private SortedSet<NetworkObjectBase> destinationNetworks = new TreeSet<>();

    /**
     * The port sets declare no constraint, so neither an empty set nor null is rejected here.
     */
    private SortedSet<PortObjectBase> sourcePorts = new TreeSet<>();

    private SortedSet<PortObjectBase> destinationPorts = new TreeSet<>();

    /**
     * Unlike the action, the logging option has no default and must be set before validation
     * passes.
     */
    @NotNull(message = "VAL.nullValue")
    private LoggingOption logging;

    private LogLevel logLevel;

    /**
     * Null passes the range check; a set value must lie between 1 and 600 inclusive, so 0 and 601
     * are rejected.
     */
    @Range(min = 1, max = 600, message = "VAL.notInRange|{min}|{max}")
    private Integer logInterval;

    public SortedSet<NetworkObjectBase> getSourceNetworks() {
	return sourceNetworks;
    }

    /**
     * Replaces the set outright; the caller's set and its ordering are stored as given.
     */
    public void setSourceNetworks(SortedSet<NetworkObjectBase> sourceNetworks) {
	this.sourceNetworks = sourceNetworks;
    }

    public SortedSet<NetworkObjectBase> getDestinationNetworks() {
	return destinationNetworks;
    }

    public void setDestinationNetworks(SortedSet<NetworkObjectBase> destinationNetworks) {
	this.destinationNetworks = destinationNetworks;
    }

    public SortedSet<PortObjectBase> getSourcePorts() {
	return sourcePorts;
    }

    public void setSourcePorts(SortedSet<PortObjectBase> sourcePorts) {
	this.sourcePorts = sourcePorts;
    }

    public SortedSet<PortObjectBase> getDestinationPorts() {
	return destinationPorts;
    }

    public void setDestinationPorts(SortedSet<PortObjectBase> destinationPorts) {
	this.destinationPorts = destinationPorts;
    }

    public LoggingOption getLogging() {
	return logging;
    }

    public void setLogging(LoggingOption logging) {
	this.logging = logging;
    }

    public LogLevel getLogLevel() {
	return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
	this.logLevel = logLevel;
    }

    public Integer getLogInterval() {
	return logInterval;
    }

    public void setLogInterval(Integer logInterval) {
	this.logInterval = logInterval;
    }
}
