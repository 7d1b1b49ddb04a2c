/*
 * Turns one extended access entry, or a list of them, into writer calls that set values on or
 * enable named contexts. For each entry it writes the action, the source and destination networks,
 * one port layout and then the logging settings. Which port layout and which logging context get
 * written depends on which port lists are empty and on the logging enum value. The list overload
 * decodes the entries in order and duplicates "/pseudoAccessListEntry" between them.
 */
package com.cisco.ngfw.onbox.backend.decoders.extendedaccesslist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessEntry;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * {@link Decoder} to convert {@link ExtendedAccessEntry} into DML commands
 */
@Component
public class ExtendedAccessEntryDecoder extends BaseDecoder<ExtendedAccessEntry> {

	@Override
	public void decode(ExtendedAccessEntry extendedAccessEntry, SmartCLIWriter writer) {
		if (extendedAccessEntry != null) {
			writer.setValue("/pseudoAccessListEntry", "action", extendedAccessEntry.getAction());
			
			writer.setValue("/networkAccessListEntry", "source-network", extendedAccessEntry.getSourceNetworks());
			writer.setValue("/networkAccessListEntry", "destination-network", extendedAccessEntry.getDestinationNetworks());
			
			// Exactly one of the four port branches runs, because each tests a different empty or
			// non-empty pairing of the two port lists. CollectionUtils counts a null list as
			// empty. For example, source ports [80] with no destination ports selects
			// "any-destination" and writes only the source ports.
			if (CollectionUtils.isEmpty(extendedAccessEntry.getSourcePorts()) && CollectionUtils.isEmpty(extendedAccessEntry.getDestinationPorts())) {
				writer.setValue("/pseudoPortAccessListEntry", "options", "any");
				writer.enable("/anyPortAccessListEntry");
			}
			
			if (CollectionUtils.isNotEmpty(extendedAccessEntry.getSourcePorts()) && CollectionUtils.isEmpty(extendedAccessEntry.getDestinationPorts())) {
				writer.setValue("/pseudoPortAccessListEntry", "options", "any-destination");
				writer.setValue("/anyDestinationPortAccessListEntry", "source-port", extendedAccessEntry.getSourcePorts());
			}
			
			if (CollectionUtils.isEmpty(extendedAccessEntry.getSourcePorts()) && CollectionUtils.isNotEmpty(extendedAccessEntry.getDestinationPorts())) {
				writer.setValue("/pseudoPortAccessListEntry", "options", "any-source");
				writer.setValue("/anySourcePortAccessListEntry", "destination-port", extendedAccessEntry.getDestinationPorts());
			}
			
			if (CollectionUtils.isNotEmpty(extendedAccessEntry.getSourcePorts()) && CollectionUtils.isNotEmpty(extendedAccessEntry.getDestinationPorts())) {
				writer.setValue("/pseudoPortAccessListEntry", "options", "source-destination");
				writer.setValue("/portAccessListEntry", "source-port", extendedAccessEntry.getSourcePorts());
				writer.setValue("/portAccessListEntry", "destination-port", extendedAccessEntry.getDestinationPorts());
			}
			
			// The logging value must be non-null and have a non-null enum value, because the
			// switch below reads it without a check.
			writer.setValue("/pseudoLogging", "log-state", extendedAccessEntry.getLogging());
			
			String logState = extendedAccessEntry.getLogging().getEnumValue();
			// "default" and "disabled" both enable the same context. Only "peraccesslistentry"
			// writes the level and interval. Any other value writes nothing beyond log-state.
			switch(logState) {
			case "default":
				writer.enable("/defaultDisabledLogging");
				break;
			case "disabled":
				writer.enable("/defaultDisabledLogging");
				break;
			case "peraccesslistentry":
				writer.setValue("/perEntryLogging","log-level", extendedAccessEntry.getLogLevel());
				writer.setValue("/perEntryLogging", "interval", extendedAccessEntry.getLogInterval());
				break;
			default:
				break;			
			}
		}
	}


	@Override
	public void decode(List<ExtendedAccessEntry> extendedAccessEntry, SmartCLIWriter writer) {
		if (extendedAccessEntry != null) {
			Iterator<ExtendedAccessEntry> iterator = extendedAccessEntry.iterator();
			// A null or empty list writes nothing.
			while (iterator.hasNext()) {
				decode(iterator.next(), writer);
				// The duplication happens only when another entry follows, so N entries give N-1
				// duplications. For example, three entries are decoded with two duplicateLast
				// calls and none after the last.
				if (iterator.hasNext()) {
					writer.duplicateLast("/pseudoAccessListEntry");
				}	
			}
		}	
	}

}
