/*
 * Turns an access list entity into ASA command lines that build, edit or clear the access list on
 * the device. Subclasses supply each entry's raw text through generateRawAceLines; this class adds
 * the "access-list NAME line N" prefix that positions each entry. Creation inserts every entry in
 * order, and deletion clears the whole list with one command. An edit under the same name compares
 * the deployed and committed entry lines with an LCS diff and emits only the needed removes and
 * inserts, while a rename deletes and recreates the list. Two static helpers flatten network and
 * port objects and groups into de-duplicated lists of concrete objects.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.acl;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deltagen.common.DiffEntry;
import com.cisco.ngfw.onbox.cli.deltagen.common.LCSDiffer;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.cisco.ngfw.onbox.models.acl.AccessListBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic over the access list model type, so each subclass only decides how one list becomes raw
 * entry lines and inherits the line numbering and diffing.
 */
public abstract class BaseAccessListCliGenerator<T extends AccessListBase> extends ConfigEntityCliGenerator<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseAccessListCliGenerator.class);
    /**
     * Removes the entry at a given 1-based position, repeating its raw text after the number.
     */
    private static final String FULL_RM_LINE_FORMAT = "no access-list %s line %d %s";
    /**
     * Inserts the raw text at a given 1-based position, which pushes the entry at that position
     * and every later one down by one.
     */
    private static final String FULL_INSERT_LINE_FORMAT = "access-list %s line %d %s";

    /**
     * isForDeploying is true for the committed object and false for the deployed one; the resolve
     * helpers below use it to fetch latest or original entities.
     */
    protected abstract List<String> generateRawAceLines(T accessList, DeltaGenContext context, boolean isForDeploying);
    
    @Override
    public List<CliCommand> generateCreateCliCommands(T committedObject, DeltaGenContext context) {
        
        List<String> lines = generateRawAceLines(committedObject, context, true);
        List<CliCommand> cliCommands = new ArrayList<CliCommand>(lines.size());
        String line;
        // note that ASA's cli lines starts from 1, need to adjust the start index accordingly
        for (int i = 0; i < lines.size(); i++) {
            line = getFullInsertLine(committedObject.getName(), i + 1, lines.get(i));
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.ADD_FILTER_ENTRY, line));
        }
        
        return cliCommands;
    } 

    @Override
    public List<CliCommand> generateUpdateCliCommands(T committedObject, T deployedObject, DeltaGenContext context) {
        // A same-name edit can be patched line by line, because the line numbers refer to the list
        // already on the device.
        if (StringUtils.equals(committedObject.getName(), deployedObject.getName())) {
            return diffCliLinesForEdit(committedObject, deployedObject, context);
        }
        else {
            // if the aclName has been changed, deploy by deleting then adding
            return concatCommands(generateDeleteCliCommands(deployedObject, context),
                    generateCreateCliCommands(committedObject, context));
        }
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(T deployedObject, DeltaGenContext context) {
        // One command removes the whole list, so the entries are never listed for removal.
        String line = "clear configure access-list " + deployedObject.getName();
        return Collections.singletonList(CliCommand.newCommand(deployedObject.getUuid(), CommandType.REMOVE_FILTER_ENTRY, line));
    }
    
    private String getFullRemoveLine(String aclName, int lineNumber, String rawLine) {
        return String.format(FULL_RM_LINE_FORMAT, aclName, lineNumber, rawLine);
    }
    
    private String getFullInsertLine(String aclName, int lineNumber, String rawLine) {
        return String.format(FULL_INSERT_LINE_FORMAT, aclName, lineNumber, rawLine);
    }

    /**
     * Both sides are rendered to raw lines, then the LCS diff is split into DELETE and INSERT
     * entries; entries of any other action produce no command.
     */
    private List<CliCommand> diffCliLinesForEdit(T committedObject, T deployedObject, DeltaGenContext context) {
        List<String> committedLines = generateRawAceLines(committedObject, context, true);
        // The deployed side is rendered from original entities, so it matches what the device
        // holds now.
        List<String> deployedLines = generateRawAceLines(deployedObject, context, false);

        // do comparison
        LCSDiffer<String> differ =
                new LCSDiffer<String>(deployedLines.toArray(new String[deployedLines.size()]), committedLines
                        .toArray(new String[committedLines.size()]));
        
        DiffEntry<String>[] diffEntries = differ.generateDiff();
        List<DiffEntry<String>> deleteEntries = new ArrayList<DiffEntry<String>>(diffEntries.length);
        List<DiffEntry<String>> insertEntries = new ArrayList<DiffEntry<String>>(diffEntries.length);

        for (DiffEntry<String> entry: diffEntries) {
            if (entry.getAction() == DiffEntry.DiffAction.DELETE) {
                deleteEntries.add(entry);
            }
            else if (entry.getAction() == DiffEntry.DiffAction.INSERT) {
                insertEntries.add(entry);
            }
        }
        
        List<CliCommand> cliCommands = new ArrayList<>();
        
        
        // When every deployed line is deleted, the list is never cleared outright; one line is
        // kept until its replacement is in place.
        if (deleteEntries.size() == deployedLines.size() && deleteEntries.size() > 0) {
            // the diff deletes ALL the deployed lines: remove all but the first deployed line in reverse order,
            // then replace the first line if it differs and add the committed lines in order
            for (int i = deployedLines.size() - 1; i > 0; i--) {
                String line = getFullRemoveLine(deployedObject.getName(), i + 1, deployedLines.get(i));
                cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), 
                        CommandType.REMOVE_FILTER_ENTRY, line));
            }
            int deployingLinesIndex = 0;
            // The comparison ignores the "access-list ... line N" prefix and any trailing log
            // clause.
            if (!stripCliLine(deployedLines.get(0)).equals(stripCliLine(committedLines.get(0)))) {
                String insertLine = getFullInsertLine(committedObject.getName(), 
                        1, committedLines.get(0));
                cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), 
                        CommandType.ADD_FILTER_ENTRY, insertLine));
                String removeLine = getFullRemoveLine(deployedObject.getName(), 
                        2, deployedLines.get(0));
                cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), 
                        CommandType.ADD_FILTER_ENTRY, removeLine));
                // The first committed line is now in place, so the loop below starts from the
                // second.
                deployingLinesIndex++;
            }
            // Adds the remaining committed lines at their 1-based positions in order, appending
            // after the entries already present.
            while (deployingLinesIndex < committedLines.size()) {
                String line = getFullInsertLine(committedObject.getName(), 
                        deployingLinesIndex + 1, committedLines.get(deployingLinesIndex));
                cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                        CommandType.ADD_FILTER_ENTRY, line));
                deployingLinesIndex++;
            }
        }
        else {
            String line;
            DiffEntry<String> entry;
            for (int i = deleteEntries.size() - 1; i >= 0; i--) {
                entry = deleteEntries.get(i);                
                line = getFullRemoveLine(deployedObject.getName(), 
                        entry.getIndexInOldArray() + 1, entry.getValue());
                cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(), 
                        CommandType.REMOVE_FILTER_ENTRY, line));
            }
            
            for (DiffEntry<String> e: insertEntries) {
                line = getFullInsertLine(committedObject.getName(), 
                        e.getIndexInNewArray() + 1, e.getValue());
                cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), 
                        CommandType.ADD_FILTER_ENTRY, line));
            }
        }
        
        return cliCommands;
    }
    
    // strips off: prefix - access-list XXX YYY line xyz ; suffix - log...
    private String stripCliLine(String line) {
        // Drops a leading "access-list ... line N " prefix, matched greedily up to the last "line"
        // followed by digits.
        line = line.replaceFirst("^access-list.*line\\s\\d+\\s", "");
        // Drops everything from the first " log" to the end of the line.
        line = line.replaceFirst(" log.*$", "");
        return line;
    }

    /**
     * Each input is re-fetched from the context, either the latest or the original entity, and
     * groups are expanded recursively into their network objects. A LinkedHashMap keyed by UUID
     * keeps the first occurrence and its order; a null or empty input gives an empty list, and
     * fetched types other than object or group are skipped.
     */
    static List<NetworkObject> resolveToNetworkObjects(Collection<? extends com.cisco.ngfw.onbox.models.NetworkObjectBase> networks,
                                                       DeltaGenContext context, boolean isForDeploying) {
        // Create a map to contain all network objects first so that we can easily ignore duplicate ones if present
        LinkedHashMap<String, NetworkObject> networkObjects = new LinkedHashMap<>();

        // Groups are resolved recursively down to their member network objects

        if (networks != null && networks.size() > 0) {
            for (NetworkObjectBase nwBase : networks) {
                // The type check below uses the fetched entity, not the element passed in.
                nwBase = isForDeploying ?
                        (NetworkObjectBase) context.fetchLatestEntity(nwBase.getClass(), nwBase.getUuid()) :
                        (NetworkObjectBase) context.fetchOriginalEntity(nwBase.getClass(), nwBase.getUuid());

                if (nwBase instanceof NetworkObject) {
                    if (!networkObjects.containsKey(nwBase.getUuid())) {
                        networkObjects.put(nwBase.getUuid(), (NetworkObject) nwBase);
                    }
                } else if (nwBase instanceof NetworkObjectGroup) {
                    // The recursive call re-fetches each member with the same isForDeploying flag,
                    // so nested groups flatten down to plain objects.
                    List<NetworkObject> members = resolveToNetworkObjects(
                            ((NetworkObjectGroup) nwBase).getNetworkObjects(),
                            context, isForDeploying);

                    for (NetworkObject member : members) {
                        if (!networkObjects.containsKey(member.getUuid())) {
                            networkObjects.put(member.getUuid(), member);
                        }
                    }
                }
            }
        }

        return new ArrayList<>(networkObjects.values());
    }

    /**
     * Adds the concrete port objects to toPorts in first-seen order, with duplicates by UUID
     * removed; nothing is added for a null or empty input.
     */
    static void expandPortObjects(Collection<? extends com.cisco.ngfw.onbox.models.PortObjectBase> fromPorts,
                                  List<GenericPortObject> toPorts, DeltaGenContext context,
                                  boolean isForDeploying) {

        LinkedHashMap<String, GenericPortObject> resolvedMap = new LinkedHashMap<>();

        if (fromPorts != null && fromPorts.size() > 0) {
            GenericPortObject port;
            for (PortObjectBase portBase : fromPorts) {
                PortObjectBase portBaseResolved = isForDeploying ?
                        (PortObjectBase) context.fetchLatestEntity(portBase.getClass(), portBase.getUuid()) :
                        (PortObjectBase) context.fetchOriginalEntity(portBase.getClass(), portBase.getUuid());

                if (portBaseResolved instanceof GenericPortObject) {
                    if (!resolvedMap.containsKey(portBaseResolved.getUuid())) {
                        resolvedMap.put(portBaseResolved.getUuid(), (GenericPortObject) portBaseResolved);
                    }
                } else if (portBaseResolved instanceof PortObjectGroup) {
                    PortObjectGroup group = (PortObjectGroup) portBaseResolved;

                    // Groups are expanded one level: each member is re-fetched and cast to
                    // GenericPortObject.
                    if (group.getPortObjects() != null) {
                        for (GenericPortObject p : group.getPortObjects()) {
                            port = isForDeploying ?
                                    (GenericPortObject) context.fetchLatestEntity(p.getClass(), p.getUuid()) :
                                    (GenericPortObject) context.fetchOriginalEntity(p.getClass(), p.getUuid());

                            if (!resolvedMap.containsKey(port.getUuid())) {
                                resolvedMap.put(port.getUuid(), port);
                            }
                        }
                    }
                } else {
                    // Unknown subtypes are logged and skipped instead of failing the whole
                    // expansion.
                    LOGGER.error("Unknown PortObjectBase sub-type: {}", portBaseResolved.getClass().getName());
                }
            }
        }

        // De-duplication covers only this call's results; entries already in toPorts are not
        // checked.
        toPorts.addAll(resolvedMap.values());
    }
}
