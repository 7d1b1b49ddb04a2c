/*
 * Wraps the device DNS server group as a named configuration entity, marked with the SaveAndApply
 * and NotDeployable interfaces.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.models.SaveAndApply;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class DeviceDNSSettings extends ConfigEntity implements SaveAndApply, NotDeployable {

	private static final long serialVersionUID = -2288305061907911579L;

	/**
	 * Validation cascades into the group's own constraints, while a null group is not checked.
	 */
	@Valid
	private DNSServerGroup dnsServerGroup;

	public DNSServerGroup getDnsServerGroup() {
		return this.dnsServerGroup;
	}

	public void setDnsServerGroup(DNSServerGroup dnsServerGroup) {
		this.dnsServerGroup = dnsServerGroup;
	}

	/**
	 * The name must be present and at most 128 characters, and must start with a letter, digit or
	 * underscore. For example, "_dns" passes and ".dns" fails.
	 */
	@Override
	@NotNull(message = "VAL.nullValue")
	@Length(max=128, message = "VAL.stringTooLong|${validatedValue}|{max}")
	@Pattern(regexp="^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
	public String getName() {
		return this.name;
	}



}
