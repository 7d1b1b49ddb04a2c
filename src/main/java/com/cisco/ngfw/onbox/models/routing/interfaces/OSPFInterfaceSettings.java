/*
 * Binds one network interface to the OSPF parameters configured on it, as a SmartCLIEntity with a
 * template annotation. The interface is checked by three custom annotations. @Valid on the nested
 * configuration carries validation into it and, through it, into the detection mechanism. vrfId is
 * kept off the JSON form.
 */
package com.cisco.ngfw.onbox.models.routing.interfaces;

import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.RoutingInterface;
import com.cisco.ngfw.onbox.annotations.Template;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * This model class contains the fields for configuring OSPF interface settings
 *
 */
@Template(name = "OSPF Interface Settings", category = "Routing")
public class OSPFInterfaceSettings extends SmartCLIEntity {
	/**
	 * All three custom checks share one message key, so a rejection reads the same whichever rule
	 * failed.
	 */
	@NotNull(message = "VAL.nullValue")
	@RoutingInterface(message = "VAL.invalidOspfInterface")
	@NotHAInterface(message = "VAL.invalidOspfInterface")
	@NotMemberInterface(message = "VAL.invalidOspfInterface")
	@JsonPropertyDescription("The interface for which ospf settings has to be configured. "
			+ "The interface must not be a BVI interface, member of BVI interface, or be "
			+ "passive, or used at high availability configuration and should be in enabled state")
	private AddressableNetworkInterface deviceInterface;
	
	@Valid 
	@NotNull(message = "VAL.nullValue")
	@JsonPropertyDescription("Represents the configuration to be made for OSPF protocol")
	private OSPFProtocolConfiguration ospfProtocolConfiguration;

	@JsonIgnore
    private String vrfId;
	
	public AddressableNetworkInterface getDeviceInterface() {
		return deviceInterface;
	}

	public void setDeviceInterface(AddressableNetworkInterface deviceInterface) {
		this.deviceInterface = deviceInterface;
	}

	public OSPFProtocolConfiguration getOspfProtocolConfiguration() {
		return ospfProtocolConfiguration;
	}

	public void setOspfProtocolConfiguration(OSPFProtocolConfiguration ospfProtocolConfiguration) {
		this.ospfProtocolConfiguration = ospfProtocolConfiguration;
	}

    public String getVrfId() {
        return vrfId;
    }

    public void setVrfId(String vrfId) {
        this.vrfId = vrfId;
    }
}
