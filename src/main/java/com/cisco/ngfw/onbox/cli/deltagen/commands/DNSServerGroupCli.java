/*
 * Turns a DNS server group into device CLI lines that are appended to the runtime's shared list,
 * choosing create, delete or edit output from the deploying action. Create writes the group header
 * at level 0, with retries, timeout, each name server and an optional domain name beneath it at
 * level 1. Edit compares the deploying object with the deployed one and writes only the settings
 * that changed. A name change instead deletes the old group and creates the new one.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.backend.models.utils.DNSUtils;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.base.Strings;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To build dns server-group command lines for delta CLI
 *
 */
public class DNSServerGroupCli extends
		GenericDeployingObjectCli<DNSServerGroup> {

	private static Logger logger = LoggerFactory
			.getLogger(DNSServerGroupCli.class);

	@Override
	public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
		// Called for every action before the action dispatch; any action other than create, delete
		// or edit is rejected with an IllegalStateException.
		restoreNestedEntityOrders();

        if (deployingAction == ActionType.CREATE) {
            generateCreateCliLines(deltaCliRuntime);
        } else if (deployingAction == ActionType.DEL) {
            generateDeleteLines(deltaCliRuntime);
        } else if (deployingAction == ActionType.EDIT) {
            generateEditLines(deltaCliRuntime);
        } else {
            throw new IllegalStateException("Invalid deployingAction: "+deployingAction.toString());
        }
	}

	private void generateCreateCliLines(DeltaCliRuntime deltaCliRuntime) {
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();
		cliLines.add(new CliLine(0, "dns server-group "
				+ deployingObject.getName(), CliLine.CommandType.NEW_OBJECT));
		cliLines.add(new CliLine(1, "retries "+deployingObject.getRetries()));
		cliLines.add(new CliLine(1, "timeout "+ deployingObject.getTimeout() ));
		// One name-server line is written per address, in the order DNSUtils returns them for the
		// deploying group.
		DNSUtils.getIPAddressList(deployingObject).forEach(nameServer -> cliLines.add(new CliLine(1, "name-server "+nameServer)));

		String domain_name = deployingObject.getSearchDomain();
		// A null or empty search domain writes no domain-name line at all.
		if (!Strings.isNullOrEmpty(domain_name)){
			cliLines.add(new CliLine(1, "domain-name "+ domain_name));
		}
	}

	private void generateDeleteLines(DeltaCliRuntime deltaCliRuntime) {
		StringBuilder sb = new StringBuilder("no dns server-group ");
		// Uses the deployed name, because on delete the group to remove is the one present on the
		// device.
		sb.append(deployedObject.getName());
		deltaCliRuntime.getCliLines().add(
				new CliLine(0, sb.toString(), CliLine.CommandType.DELETE_OBJECT));
	}

	private void generateEditLines(DeltaCliRuntime deltaCliRuntime) {
		// Any name difference, even one only in case, goes to the rename path, which replaces the
		// whole group; otherwise only changed sub-settings follow the level-0 header.
		if (!deployingObject.getName().equals(deployedObject.getName())) {
            generateRenameLines(deltaCliRuntime);
        } else
		{
			List<CliLine> cliLines = deltaCliRuntime.getCliLines();
			cliLines.add( new CliLine(0, "dns server-group "
					+ deployingObject.getName()));

			if ( deployingObject.getRetries() != deployedObject.getRetries() ) {
				cliLines.add(new CliLine(1, "retries "
						+ deployingObject.getRetries()));
			}

			if (deployingObject.getTimeout() != deployedObject.getTimeout() ) {
				cliLines.add(new CliLine(1, "timeout "
						+ deployingObject.getTimeout()));
			}

			// Clearing a search domain writes no domain-name. A new non-empty value is written
			// only if it differs ignoring case, so changing a.com to A.COM writes nothing.
			if (!Strings.isNullOrEmpty(deployedObject.getSearchDomain()) &&
					Strings.isNullOrEmpty(deployingObject.getSearchDomain())) {
				cliLines.add(new CliLine(1, "no domain-name"));
			} else {
				if (!Strings.isNullOrEmpty(deployingObject.getSearchDomain()) &&
						!deployingObject.getSearchDomain().equalsIgnoreCase(deployedObject.getSearchDomain())) {
							cliLines.add(new CliLine(1, "domain-name "+deployingObject.getSearchDomain()));
				}
			}

			List<String> deployingObjectDNSServerList = DNSUtils.getIPAddressList(deployingObject);
			List<String> deployedObjectDNSServerList = DNSUtils.getIPAddressList(deployedObject);

			if (!deployingObjectDNSServerList.equals(deployedObjectDNSServerList)){
			    DNSUtils.getIPAddressList(deployedObject).forEach(dnsServer -> cliLines.add(new CliLine(1,"no name-server "+ dnsServer)));
                DNSUtils.getIPAddressList(deployingObject).forEach(nameServer -> cliLines.add(new CliLine(1, "name-server "+nameServer)));
            }
		}
	}

	private void generateRenameLines(DeltaCliRuntime deltaCliRuntime) {
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();

		// This check only adds a log message; the delete and create lines below are written either
		// way.
		if (deltaCliRuntime.isDeployingUuidReuseDeployedName(deployingObject
				.getUuid())
				|| deltaCliRuntime.isDeployedUuidNameReused(deployedObject
				.getUuid())) {
			// We are re-using the deployed name of that other DNSServerGroup
			logger.info("Renaming deployed DNSServerGroup "
							+ "with name {} to new name {} -  the new name re-using another deployed "
							+ "DNSServerGroup", deployedObject.getName(),
					deployingObject.getName());
		}

			// The delete line for the deployed name is placed before the create lines, so the old
			// group is removed before the new name is defined.
			cliLines.add(new CliLine(
					0,
					"no dns server-group "
					+ deployedObject.getName(),
					CliLine.CommandType.DELETE_OBJECT));
		generateCreateCliLines(deltaCliRuntime);
	}
}
