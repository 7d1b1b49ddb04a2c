/*
 * Writes extended access list entries to the CLI writer at fixed paths. For each entry it sets the
 * action and the source and destination networks. It then picks one of four port layouts based on
 * which port lists are empty, and writes the logging state. Next it either adds the per-entry log
 * level and interval or enables the default/disabled logging path. The list overload decodes
 * entries in order and calls duplicateLast on the entry pseudo path between them.
 */
package com.cisco.ngfw.onbox.backend.decoders.extendedaccesslist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessEntry;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class ExtendedAccessEntryDecoder extends BaseDecoder<ExtendedAccessEntry> {

    @Override
    public void decode(ExtendedAccessEntry extendedAccessEntry, final SmartCLIWriter writer) {
        if (extendedAccessEntry != null) {
            // The action goes on the pseudo entry path, which is the same path the list overload
            // duplicates between entries.
            writer.setValue("/pseudoAccessListEntry", "action", extendedAccessEntry.getAction());
            writer.setValue("/networkAccessListEntry", "source-network", extendedAccessEntry.getSourceNetworks());
            writer.setValue("/networkAccessListEntry", "destination-network", extendedAccessEntry.getDestinationNetworks());

            // Send any port if no source or destination ports are set
            if (CollectionUtils.isEmpty(extendedAccessEntry.getSourcePorts())
                    && CollectionUtils.isEmpty(extendedAccessEntry.getDestinationPorts())) {
                // The four checks test the same two lists for emptiness, and CollectionUtils
                // treats null as empty, so exactly one branch matches each entry. In this branch
                // no port values are written; only the any-port path is enabled.
                writer.setValue("/pseudoPortAccessListEntry", "options", "any");
                writer.enable("/anyPortAccessListEntry");
            }
            // Any destination port if only the source ports are set
            if (CollectionUtils.isNotEmpty(extendedAccessEntry.getSourcePorts())
                    && CollectionUtils.isEmpty(extendedAccessEntry.getDestinationPorts())) {
                // For example, source ports [80] with no destination ports gives options
                // "any-destination", with [80] written under the any-destination path.
                writer.setValue("/pseudoPortAccessListEntry", "options", "any-destination");
                writer.setValue("/anyDestinationPortAccessListEntry", "source-port", extendedAccessEntry.getSourcePorts());
            }
            // Any source port if only the destination ports are set
            if (CollectionUtils.isEmpty(extendedAccessEntry.getSourcePorts())
                    && CollectionUtils.isNotEmpty(extendedAccessEntry.getDestinationPorts())) {
                writer.setValue("/pseudoPortAccessListEntry", "options", "any-source");
                writer.setValue("/anySourcePortAccessListEntry", "destination-port", extendedAccessEntry.getDestinationPorts());
            }
            // Both source and destination ports are set
            if (CollectionUtils.isNotEmpty(extendedAccessEntry.getSourcePorts())
                    && CollectionUtils.isNotEmpty(extendedAccessEntry.getDestinationPorts())) {
                // Both lists hold entries, so both are written under the same port path after the
                // options value.
                writer.setValue("/pseudoPortAccessListEntry", "options", "source-destination");
                writer.setValue("/portAccessListEntry", "source-port", extendedAccessEntry.getSourcePorts());
                writer.setValue("/portAccessListEntry", "destination-port", extendedAccessEntry.getDestinationPorts());
            }

            // The logging model is written as given, and its enum value string then selects which
            // extra logging fields follow.
            writer.setValue("/pseudoLogging", "log-state", extendedAccessEntry.getLogging());

            // The enum value is read from the logging model directly, so an entry must carry a
            // logging value to reach this step.
            String logState = extendedAccessEntry.getLogging().getEnumValue();
            switch (logState) {
                // "peraccesslistentry" writes the level and interval under the per-entry path.
                // "default" and "disabled" share a case that only enables the default/disabled
                // path. Any other string adds nothing.
                case "peraccesslistentry":
                    writer.setValue("/perEntryLogging", "log-level", extendedAccessEntry.getLogLevel());
                    writer.setValue("/perEntryLogging", "interval", extendedAccessEntry.getLogInterval());
                    break;
                case "default":
                case "disabled":
                    writer.enable("/defaultDisabledLogging");
                default:
                    break;
            }
        }
    }

    /**
     * Entries are written in list order. For n entries duplicateLast runs n-1 times, after every
     * entry except the last. A null or empty list writes nothing.
     */
    @Override
    public void decode(List<ExtendedAccessEntry> extendedAccessEntry, SmartCLIWriter writer) {
        if (extendedAccessEntry != null) {
            final Iterator<ExtendedAccessEntry> iterator = extendedAccessEntry.iterator();

            while (iterator.hasNext()) {
                decode(iterator.next(), writer);
                if (iterator.hasNext()) {
                    writer.duplicateLast("/pseudoAccessListEntry");
                }
            }
        }
    }
}
