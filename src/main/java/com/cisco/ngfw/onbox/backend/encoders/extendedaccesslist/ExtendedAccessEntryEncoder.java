/*
 * Turns consecutive access-list entry lines into ExtendedAccessEntry objects, each with an action,
 * source and destination networks, optional ports and optional logging. For each
 * pseudoAccessListEntry line it reads the action, then the networks, then checks for a port line
 * and a logging line before appending the entry. The loop ends when the reader reports no further
 * entry line.
 */
package com.cisco.ngfw.onbox.backend.encoders.extendedaccesslist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessEntry;
import com.cisco.ngfw.onbox.models.acl.LogLevel;
import com.cisco.ngfw.onbox.models.acl.LoggingOption;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Encodes extended access entry CLIs
 *
 */
@Component
public class ExtendedAccessEntryEncoder extends BaseEncoder<ExtendedAccessEntry> {

    @Override
    public List<ExtendedAccessEntry> encodeAll(SmartCLIReader reader) {
        List<ExtendedAccessEntry> extendedAccessEntries = new ArrayList<>();

        // When no entry line is present, an empty list is returned, never null.
        while (reader.hasNext("/pseudoAccessListEntry")) {
            ExtendedAccessEntry extendedAccessEntry = new ExtendedAccessEntry();

            extendedAccessEntry.setAction(EnumType.toEnum(EntryAction.class,
                reader.getValue("/pseudoAccessListEntry", "action")));

            // Networks are appended to the entry's existing collections. Source networks come from
            // getEntitiesByNames and destination networks from peekEntitiesByNames, both on the
            // networkAccessListEntry qualifier.
            extendedAccessEntry.getSourceNetworks().addAll(
                reader.getEntitiesByNames(NetworkObjectBase.class, "/networkAccessListEntry", "source-network"));

            extendedAccessEntry.getDestinationNetworks().addAll(
                reader.peekEntitiesByNames(NetworkObjectBase.class, "/networkAccessListEntry", "destination-network"));

            if (reader.hasNext("/pseudoPortAccessListEntry")) {
                String options = reader.getValue("/pseudoPortAccessListEntry", "options");
                // The options value picks which port qualifier is read. "any" reads none,
                // "any-source" fills only destination ports, "any-destination" fills only source
                // ports, and "source-destination" fills both from portAccessListEntry. Any other
                // value matches no case and leaves both port lists as they were.
                switch (options) {
                    case "any":
                        break;
                    case "any-source":
                        extendedAccessEntry.getDestinationPorts().addAll(
                            reader.getEntitiesByNames(PortObjectBase.class, "/anySourcePortAccessListEntry", "destination-port"));
                        break;
                    case "any-destination":
                        extendedAccessEntry.getSourcePorts().addAll(
                            reader.getEntitiesByNames(PortObjectBase.class, "/anyDestinationPortAccessListEntry", "source-port"));
                        break;
                    case "source-destination":
                        extendedAccessEntry.getSourcePorts().addAll(
                            reader.getEntitiesByNames(PortObjectBase.class, "/portAccessListEntry", "source-port"));
                        extendedAccessEntry.getDestinationPorts().addAll(
                            reader.peekEntitiesByNames(PortObjectBase.class, "/portAccessListEntry", "destination-port"));
                        break;
                }
            }

            if (reader.hasNext("/pseudoLogging")) {
                String logState = reader.getValue("/pseudoLogging", "log-state");
                // The log state is stored as a LoggingOption whatever its value. Only
                // "peraccesslistentry" goes on to read a log level and an interval from
                // perEntryLogging, so for "default", "disabled" or anything else those two fields
                // stay unset.
                extendedAccessEntry.setLogging(EnumType.toEnum(LoggingOption.class, logState));
                switch (logState) {
                    case "peraccesslistentry":
                        extendedAccessEntry.setLogLevel(EnumType.toEnum(LogLevel.class,
                            reader.getValue("/perEntryLogging", "log-level")));
                        extendedAccessEntry.setLogInterval(
                            reader.peekIntegerValue("/perEntryLogging", "interval"));
                        break;
                    case "default":
                    case "disabled":
                    default:
                        break;
                }
            }

            extendedAccessEntries.add(extendedAccessEntry);
        }

        return extendedAccessEntries;
    }
}
