/*
 * Brings the stored default intrusion variable set into line with a file of lines shaped like
 * 'NAME' => 'VALUE',. The set is fetched by a fixed UUID and created when absent. Each matching
 * line that is not blacklisted becomes a port group when its name contains _PORTS or PORTS_, and a
 * network group otherwise. Its entries resolve to system-defined TCPPortObject or NetworkObject
 * objects, reusing ones the group already held before creating new ones. Processed names leave a
 * by-name map of stored groups, so whatever remains is dropped from the set. A shared
 * MutableBoolean records any change, and the set is updated only then.
 */
package com.cisco.ngfw.onbox.sru.parser;

import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableBase;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableNetworkGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariablePortGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariables;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IPSVariablesParser {
    private static Logger logger = LoggerFactory.getLogger(IPSVariablesParser.class);
    private static Pattern VARIABLE_PATTERN = Pattern.compile("\\s*'(\\S*)'\\s=>\\s'(\\S*)',");
    /**
     * A value in square brackets is a list: "[80,443]" yields "80,443", which the callers then
     * split on commas.
     */
    private static Pattern PERL_LIST_PATTERN = Pattern.compile("\\s*\\[(\\S*)\\]");
    private static Pattern NETWORK_TO_HOST_PATTERN = Pattern.compile("\\s*(\\S*)\\/32");
    // Variables that are never imported
    private static List<String> BLACK_LIST = new ArrayList<String>(Arrays.asList("SNORT_BPF", "USER_CONF"));

    /**
     * readParam is used only to fetch the default set; every create, update and name lookup below
     * uses writeParam, either directly or passed down as param.
     */
    private ServiceParam readParam = (ServiceParam) new ServiceParam().fromClientRequest(false).numRefLevels(4);
    private ServiceParam writeParam = (ServiceParam) new ServiceParam().fromClientRequest(false).numRefLevels(1);

    @Autowired
    ConfigurationEntityService configurationEntityService;

    public IPSVariables parseFile(URI filePath, SRUUpdateType updateType)
            throws IOException, NGFWApplicationException {
        String line;
        MutableBoolean variablesChanged = new MutableBoolean(false);
        // The set is looked up by this fixed UUID, and a missing one is created under the same
        // UUID, so repeated imports keep working on one set.
        IPSVariables defaultVariables =
                (IPSVariables) configurationEntityService.getObjectByUuid(IPSVariables.class,
                        "76fa83ea-c972-11e2-8be8-8e45bb1343c0", readParam);

        // A freshly created set always counts as changed, so it is updated at the end even if the
        // file yields nothing.
        if (null == defaultVariables) {
            variablesChanged.setValue(true);
            defaultVariables = new IPSVariables();
            defaultVariables.setName("Default-Set");
            defaultVariables.setDescription("Default-Set");
            defaultVariables.setUuid("76fa83ea-c972-11e2-8be8-8e45bb1343c0");
            defaultVariables =
                    (IPSVariables) configurationEntityService.create(IPSVariables.class, defaultVariables, writeParam);
        }

        // Keyed by group name, so a later stored group with the same name replaces an earlier one.
        // Each processed name is removed from this map, leaving only the stored groups the file no
        // longer mentions. A name that occurs twice in the file is already gone from the map at
        // its second occurrence, so that occurrence is handled as a new group.
        Map<String, IPSVariableBase> variableGroupsFromDb = new HashMap<String, IPSVariableBase>();
        for (IPSVariableBase variableGroup : defaultVariables.getIntrusionVars()) {
            variableGroupsFromDb.put(variableGroup.getName(), variableGroup);
        }


        File file = new File(filePath);
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            while (null != (line = br.readLine())) {
                Matcher variablePatternMatch = VARIABLE_PATTERN.matcher(line);
                // Lines that do not match the whole pattern are ignored without any log entry.
                if (variablePatternMatch.matches() && variablePatternMatch.groupCount() == 2) {

                    // Logic to decide if we should be parsing Ports or Networks.
                    // 1. If the variable name contains _PORTS or PORTS_
                    String value = variablePatternMatch.group(2);
                    String name = variablePatternMatch.group(1);

                    // Blacklisted names are skipped before their stored group is removed from the
                    // map, so a stored group with such a name is dropped from the set at the end.
                    if (BLACK_LIST.contains(name)) {
                        logger.info("Skipping intrusion variable " + name);
                        continue;
                    }

                    // For example, HTTP_PORTS and PORTS_EXTRA take the port path and HOME_NET
                    // takes the network path; the stored group of that name is then cast to the
                    // matching group type.
                    if (name.contains("_PORTS") || name.contains("PORTS_")) {
                        processVariablePorts(defaultVariables, name, value, variableGroupsFromDb, variablesChanged,
                                writeParam);
                    } else {
                        processVariableNetworks(defaultVariables, name, value, variableGroupsFromDb, variablesChanged,
                                writeParam);
                    }
                }
            }
        }

        // Whatever appears in existing file but not from new file is considered obselete
        for (IPSVariableBase variableToDelete : variableGroupsFromDb.values()) {
            // Every unmatched stored group flags the set as changed and is removed only from the
            // in-memory list; the update below is what writes the removal.
            variablesChanged.setValue(true);
            defaultVariables.getIntrusionVars().remove(variableToDelete);
        }

        // One update writes the set with all group additions and removals; when no line changed
        // anything, the in-memory set is returned without a write.
        if (variablesChanged.isTrue()) {
            defaultVariables =
                    (IPSVariables) configurationEntityService.update(IPSVariables.class, defaultVariables, writeParam);
        }
        return defaultVariables;
    }

    /**
     * Reconciles one port variable. An existing group's included and excluded ports first move
     * into a reuse pool, and its lists are emptied. Each entry is then resolved, preferring pool
     * objects, and every pool object used is recorded in checkForAdd. The group counts as changed
     * when the new includes or excludes are not a subset of the stored list of the same kind, or
     * when some pooled object was not reused. Example: stored includes {80, 443} with value "[80]"
     * give includes {80}, a subset. But 443 stays in the pool, so the group is rewritten holding
     * only 80.
     */
    private void processVariablePorts(IPSVariables variables, String name, String value,
            Map<String, IPSVariableBase> variableGroupsFromDb, MutableBoolean variablesChanged, ServiceParam param)
            throws NGFWApplicationException {
        // Objects cached for reuse
        SortedSet<TCPPortObject> reusablePortObjects = new TreeSet<TCPPortObject>();
        // Collects pool objects picked up by an entry or copied in through a $reference; taking
        // them out of the pool leaves exactly the ports that were dropped.
        SortedSet<TCPPortObject> checkForAdd = new TreeSet<TCPPortObject>();
        // The stored lists, so that an entry moving between include and exclude counts as a change
        SortedSet<PortObjectBase> storedIncludes = new TreeSet<PortObjectBase>();
        SortedSet<PortObjectBase> storedExcludes = new TreeSet<PortObjectBase>();
        Boolean variableChanged = false;

        IPSVariablePortGroup defaultVpog = (IPSVariablePortGroup) variableGroupsFromDb.get(name);
        // A group not stored yet is added to the set and created; its stored lists stay empty, so
        // any resolved entry marks it changed.
        if (null == defaultVpog) {
            variablesChanged.setValue(true);
            defaultVpog = new IPSVariablePortGroup();
            defaultVpog.setName(name);
            variables.getIntrusionVars().add(defaultVpog);
            defaultVpog = (IPSVariablePortGroup) configurationEntityService.create(IPSVariablePortGroup.class,
                    defaultVpog, writeParam);
        } else {
            variableGroupsFromDb.remove(name);
            // These keep pointing at the old sets. cacheAndResetPortObjectGroup installs new
            // TreeSets instead of clearing the old ones, so this snapshot survives for the subset
            // check below.
            storedIncludes = defaultVpog.getIncludedPorts();
            storedExcludes = defaultVpog.getExcludedPorts();
            // Before moving all existing objects to a separate (reusable pool), check if that pool needs to be reset as
            // well.
            cacheAndResetPortObjectGroup(defaultVpog, reusablePortObjects);
        }

        SortedSet<TCPPortObject> includes = new TreeSet<TCPPortObject>();
        SortedSet<TCPPortObject> excludes = new TreeSet<TCPPortObject>();

        Matcher perlList = PERL_LIST_PATTERN.matcher(value);
        // A list is split on commas and each element is resolved on its own; a bare value counts
        // as a single entry.
        if (perlList.matches()) {
            value = perlList.group(1);
            for (String entry : value.split(",")) {
                processPortEntry(entry, defaultVpog, variables, reusablePortObjects, checkForAdd, includes, excludes,
                        param);
            }
        } else {
            processPortEntry(value, defaultVpog, variables, reusablePortObjects, checkForAdd, includes, excludes, param);
        }
        // Check if any added ports, or ports moved between include and exclude
        if (!storedIncludes.containsAll(includes) || !storedExcludes.containsAll(excludes)) {
            variableChanged = true;
        }
        // The pool is a TreeSet, so removeAll matches objects by compareTo ordering. Anything left
        // over was held before but is not asked for now.
        reusablePortObjects.removeAll(checkForAdd);
        if (reusablePortObjects.size() != 0) {
            variableChanged = true;
        }

        if (variableChanged) {
            // With nothing to include or exclude, both lists are set to null rather than left
            // empty. Example: a stored {80} replaced by "any" leaves 80 unused in the pool, so the
            // group is changed and both lists become null.
            if (includes.size() == 0 && excludes.size() == 0) {
                deleteDefaultPortObjctsFromDefaultVariables(defaultVpog);
            } else {
                if (includes.size() > 0) {
                    defaultVpog.getIncludedPorts().addAll(includes);
                }
                if (excludes.size() > 0) {
                    defaultVpog.getExcludedPorts().addAll(excludes);
                }
            }
            // Only the group itself is written here; setting the shared flag makes parseFile
            // update the enclosing set too.
            configurationEntityService.update(IPSVariablePortGroup.class, defaultVpog, param);
            variablesChanged.setValue(true);
        } else {
            // Nothing changed, so the cached ports go back into the emptied lists.
            if (includes.size() > 0) {
                defaultVpog.getIncludedPorts().addAll(includes);
            }
            if (excludes.size() > 0) {
                defaultVpog.getExcludedPorts().addAll(excludes);
            }
        }
    }

    private void processVariableNetworks(IPSVariables variables, String name, String value,
            Map<String, IPSVariableBase> variableGroupsFromDb, MutableBoolean variablesChanged, ServiceParam param)
            throws NGFWApplicationException {

        // Objects cached for reuse
        SortedSet<NetworkObject> reusableNetworkObjects = new TreeSet<NetworkObject>();
        SortedSet<NetworkObject> checkForAdd = new TreeSet<NetworkObject>();
        // The stored lists, so that an entry moving between include and exclude counts as a change
        SortedSet<NetworkObjectBase> storedIncludes = new TreeSet<NetworkObjectBase>();
        SortedSet<NetworkObjectBase> storedExcludes = new TreeSet<NetworkObjectBase>();
        Boolean variableChanged = false;

        IPSVariableNetworkGroup defaultVnog = (IPSVariableNetworkGroup) variableGroupsFromDb.get(name);
        if (null == defaultVnog) {
            variablesChanged.setValue(true);
            defaultVnog = new IPSVariableNetworkGroup();
            defaultVnog.setName(name);
            variables.getIntrusionVars().add(defaultVnog);
            defaultVnog = (IPSVariableNetworkGroup) configurationEntityService.create(IPSVariableNetworkGroup.class,
                    defaultVnog, param);
        } else {
            variableGroupsFromDb.remove(name);
            // A snapshot of the old sets, which cacheAndResetNetworkObjectGroup replaces rather
            // than clears, kept for the subset check below.
            storedIncludes = defaultVnog.getIncludedNetworks();
            storedExcludes = defaultVnog.getExcludedNetworks();
            // Before moving all existing objects to a separate (reusable pool), check if that pool needs to be reset as
            // well.
            cacheAndResetNetworkObjectGroup(defaultVnog, reusableNetworkObjects);
        }

        SortedSet<NetworkObject> includes = new TreeSet<NetworkObject>();
        SortedSet<NetworkObject> excludes = new TreeSet<NetworkObject>();

        Matcher perlList = PERL_LIST_PATTERN.matcher(value);
        if (perlList.matches()) {
            value = perlList.group(1);
            for (String entry : value.split(",")) {
                processNetworkEntry(entry, defaultVnog, variables, reusableNetworkObjects, checkForAdd, includes,
                        excludes, param);
            }
        } else {
            processNetworkEntry(value, defaultVnog, variables, reusableNetworkObjects, checkForAdd, includes, excludes,
                    param);
        }

        // Check if variable is changed. This is determined by checking if either the includes or the excludes list is
        // not a subset of the stored list of the same kind
        if (!storedIncludes.containsAll(includes) || !storedExcludes.containsAll(excludes)) {
            variableChanged = true;
        }
        // Pooled networks not picked up again by any entry or reference mean something was
        // dropped, so the group changed.
        reusableNetworkObjects.removeAll(checkForAdd);
        if (reusableNetworkObjects.size() != 0) {
            variableChanged = true;
        }

        if (variableChanged) {
            // Reset old values
            if (includes.size() == 0 && excludes.size() == 0) {
                // With no includes or excludes, for example only "any" or a $reference to an empty
                // group, both lists become null.
                deleteDefaultNetworkObjctsFromDefaultVariables(defaultVnog);
            } else {
                if (includes.size() > 0) {
                    defaultVnog.getIncludedNetworks().addAll(includes);
                }
                if (excludes.size() > 0) {
                    defaultVnog.getExcludedNetworks().addAll(excludes);
                }
            }
            configurationEntityService.update(IPSVariableNetworkGroup.class, defaultVnog, param);
            variablesChanged.setValue(true);
        } else {
            // Nothing changed, so the cached networks go back into the emptied lists.
            if (includes.size() > 0) {
                defaultVnog.getIncludedNetworks().addAll(includes);
            }
            if (excludes.size() > 0) {
                defaultVnog.getExcludedNetworks().addAll(excludes);
            }
        }
    }

    private void processNetworkEntry(String entry, IPSVariableNetworkGroup defaultVnog, IPSVariables variables,
            SortedSet<NetworkObject> reusableNetworkObjects, SortedSet<NetworkObject> checkForAdd,
            SortedSet<NetworkObject> includes, SortedSet<NetworkObject> excludes, ServiceParam param)
            throws NGFWApplicationException {
        NetworkObject network;
        if (entry.startsWith("!")) {
            network = fetchOrCreateNetworkObject(entry.substring(1), defaultVnog, reusableNetworkObjects, checkForAdd,
                    param);
            excludes.add(network);
        } else if (entry.startsWith("$")) {
            String refName = entry.substring(1);
            // A reference resolves against the groups in the set at this moment. A group already
            // processed earlier in the file shows its new contents, a stored group not yet
            // processed shows its stored contents, and an unknown name adds nothing.
            addAllNetworkObjectsByReferenceName(variables, refName, includes, excludes, reusableNetworkObjects,
                    checkForAdd);
        } else if (entry.equals("any")) {
            // Only the group's own included list is nulled here; no object is resolved and neither
            // includes nor excludes grows.
            defaultVnog.setIncludedNetworks(null);
        } else {
            network = fetchOrCreateNetworkObject(entry, defaultVnog, reusableNetworkObjects, checkForAdd, param);
            includes.add(network);
        }
    }

    /**
     * Uses the same dispatch as processNetworkEntry for ports; the remaining text, for example
     * "445" from "!445", becomes the port value verbatim.
     */
    private void processPortEntry(String entry, IPSVariablePortGroup defaultVpog, IPSVariables variables,
            SortedSet<TCPPortObject> reusablePortObjects, SortedSet<TCPPortObject> checkForAdd,
            SortedSet<TCPPortObject> includes, SortedSet<TCPPortObject> excludes, ServiceParam param)
            throws NGFWApplicationException {
        TCPPortObject port;
        if (entry.startsWith("!")) {
            // <oString> !445 </oString>
            port = fetchOrCreatePortObject(entry.substring(1), defaultVpog, reusablePortObjects, checkForAdd, param);
            excludes.add(port);
        } else if (entry.startsWith("$")) {
            // <oString> $Forward_Ports </oString>
            String refName = entry.substring(1);
            addAllPortObjectsByReferenceName(variables, refName, includes, excludes, reusablePortObjects, checkForAdd);
        } else if (entry.equals("any")) {
            defaultVpog.setIncludedPorts(null);
        } else {
            port = fetchOrCreatePortObject(entry, defaultVpog, reusablePortObjects, checkForAdd, param);
            includes.add(port);
        }
    }

    /**
     * Moves every included and excluded port of an existing group into the pool and gives the
     * group fresh empty TreeSets. When both lists are already empty, nothing is replaced. Members
     * are cast to TCPPortObject.
     */
    private void cacheAndResetPortObjectGroup(IPSVariablePortGroup vpog, SortedSet<TCPPortObject> reusablePortObjects) {
        if (!vpog.getExcludedPorts().isEmpty() || !vpog.getIncludedPorts().isEmpty()) {
            for (PortObjectBase po : vpog.getIncludedPorts()) {
                reusablePortObjects.add((TCPPortObject) po);
            }
            for (PortObjectBase po : vpog.getExcludedPorts()) {
                reusablePortObjects.add((TCPPortObject) po);
            }
            vpog.setExcludedPorts(new TreeSet<>());
            vpog.setIncludedPorts(new TreeSet<>());
        }
    }

    /**
     * The network counterpart: pools every NetworkObject from both lists and installs fresh empty
     * TreeSets, leaving already empty groups untouched.
     */
    private void cacheAndResetNetworkObjectGroup(IPSVariableNetworkGroup vnog,
            SortedSet<NetworkObject> reusableNetworkObjects) {
        if (!vnog.getExcludedNetworks().isEmpty() || !vnog.getIncludedNetworks().isEmpty()) {
            for (NetworkObjectBase po : vnog.getIncludedNetworks()) {
                reusableNetworkObjects.add((NetworkObject) po);
            }
            for (NetworkObjectBase po : vnog.getExcludedNetworks()) {
                reusableNetworkObjects.add((NetworkObject) po);
            }
            vnog.setIncludedNetworks(new TreeSet<>());
            vnog.setExcludedNetworks(new TreeSet<>());
        }
    }

    /**
     * Resolves one network entry in three steps. First it looks for a pool object with the same
     * value. Failing that, it takes a system-defined object found under the generated name, and
     * otherwise it creates a new system-defined object.
     */
    private NetworkObject fetchOrCreateNetworkObject(String entry, IPSVariableNetworkGroup defaultVnog,
            SortedSet<NetworkObject> reusableNetworkObjects, SortedSet<NetworkObject> checkForAdd, ServiceParam param)
            throws NGFWApplicationException {
        NetworkObject network;
        network = new NetworkObject();
        network.setIsSystemDefined(Boolean.TRUE);

        Matcher networkHost = NETWORK_TO_HOST_PATTERN.matcher(entry);
        // The entry is a host when it ends in /32 and a network otherwise; this subtype is set
        // only on the candidate object.
        if (networkHost.matches()) {
            network.setValue(networkHost.group(1));
            network.setSubType(NetworkObjectType.HOST);
        } else {
            network.setValue(entry);
            network.setSubType(NetworkObjectType.NETWORK);
        }
        // Lookup first from new static pool of objects.
        for (NetworkObject no : reusableNetworkObjects) {
            if (no.getValue().equals(network.getValue())) {
                checkForAdd.add(no);
                return no;
            }
        }

        // Since network objects are in the same namespace as other configuration objects, it is possible that it may
        // lead to conflict. So we have to take that into consideration while naming an object
        for (int counter = 0;; counter++) {
            if (counter == 0) {
                network.setName(defaultVnog.getName() + "-" + network.getValue().replace("/", "-"));
            } else {
                network.setName(defaultVnog.getName() + "-" + network.getValue().replace("/", "-") + "-" + counter);
            }
            NetworkObject duplicateName =
                    (NetworkObject) configurationEntityService.getObjectByName(NetworkObject.class, network.getName(),
                            param);
            // A free name gets a new object. A name held by a system-defined object returns that
            // object without comparing its value. A name held by a user object moves on to the
            // next counter, and the loop ends only through a return.
            if (duplicateName == null) {
                return (NetworkObject) configurationEntityService.create(NetworkObject.class, network, param);

            } else if (duplicateName.getIsSystemDefined()) {
                return duplicateName;
            }
            // Lets try for another name
        }
    }

    /**
     * The port counterpart of fetchOrCreateNetworkObject: the entry text is the port value as
     * given, matched against the pool by getPort, then looked up and created under a generated
     * name.
     */
    private TCPPortObject fetchOrCreatePortObject(String entry, IPSVariablePortGroup defaultVpog,
            SortedSet<TCPPortObject> reusablePortObjects, SortedSet<TCPPortObject> checkForAdd, ServiceParam param)
            throws NGFWApplicationException {
        TCPPortObject port;
        port = new TCPPortObject();
        port.setPort(entry);
        port.setIsSystemDefined(Boolean.TRUE);
        // Lookup first from new static pool of objects.
        for (TCPPortObject po : reusablePortObjects) {
            if (po.getPort().equals(port.getPort())) {
                checkForAdd.add(po);
                return po;
            }
        }

        // Since port objects are in the same namespace as other configuration objects, it is possible that it may lead
        // to conflict.
        // So we have to take that into consideration while naming an object.
        for (int counter = 0;; counter++) {
            if (counter == 0) {
                // For example, group HTTP_PORTS and entry 8080 give HTTP_PORTS-8080, then
                // HTTP_PORTS-8080-1 if that name belongs to a user-defined object.
                port.setName(defaultVpog.getName() + "-" + port.getPort());
            } else {
                port.setName(defaultVpog.getName() + "-" + port.getPort() + "-" + counter);
            }

            TCPPortObject duplicate =
                    (TCPPortObject) configurationEntityService.getObjectByName(TCPPortObject.class, port.getName(),
                            param);
            // Has the same three outcomes as the network case: create under a free name, reuse a
            // system-defined holder, or retry with the next counter.
            if (duplicate == null) {
                return (TCPPortObject) configurationEntityService.create(TCPPortObject.class, port, param);
            } else if (duplicate.getIsSystemDefined()) {
                return duplicate;
            }
            // Lets try for another name
        }
    }

    /**
     * Both lists become null, not empty; the reference copy methods below check for null before
     * reading them.
     */
    private void deleteDefaultPortObjctsFromDefaultVariables(IPSVariablePortGroup defaultVpog) {
        defaultVpog.setIncludedPorts(null);
        defaultVpog.setExcludedPorts(null);
    }

    private void deleteDefaultNetworkObjctsFromDefaultVariables(IPSVariableNetworkGroup defaultVnog) {
        defaultVnog.setIncludedNetworks(null);
        defaultVnog.setExcludedNetworks(null);
    }

    /**
     * Copies the lists of the first group in the set whose name equals refName into this
     * variable's includes and excludes. Included ports are also recorded in checkForAdd, and
     * excluded ports are taken out of the pool. So a pooled object that comes back through the
     * reference does not count as dropped. An unknown name adds nothing, and the matched group is
     * cast to IPSVariablePortGroup.
     */
    private void addAllPortObjectsByReferenceName(IPSVariables variables, String refName, Set<TCPPortObject> includes,
            Set<TCPPortObject> excludes, SortedSet<TCPPortObject> reusablePortObjects,
            SortedSet<TCPPortObject> checkForAdd) {
        for (IPSVariableBase varEntry : variables.getIntrusionVars()) {
            if (refName.equals(varEntry.getName())) {
                IPSVariablePortGroup portGroup = (IPSVariablePortGroup) varEntry;
                if (portGroup.getIncludedPorts() != null && !portGroup.getIncludedPorts().isEmpty()) {
                    for (PortObjectBase po : portGroup.getIncludedPorts()) {
                        includes.add((TCPPortObject) po);
                        checkForAdd.add((TCPPortObject) po);
                    }
                }

                if (portGroup.getExcludedPorts() != null && !portGroup.getExcludedPorts().isEmpty()) {
                    for (PortObjectBase po : portGroup.getExcludedPorts()) {
                        excludes.add((TCPPortObject) po);
                        reusablePortObjects.remove(po);
                    }
                }
                break;
            }
        }
    }

    /**
     * The network counterpart of addAllPortObjectsByReferenceName, with the same null and empty
     * checks, the same pool bookkeeping and a cast of the matched group to
     * IPSVariableNetworkGroup.
     */
    private void addAllNetworkObjectsByReferenceName(IPSVariables variables, String refName,
            Set<NetworkObject> includes, Set<NetworkObject> excludes, SortedSet<NetworkObject> reusableNetworkObjects,
            SortedSet<NetworkObject> checkForAdd) {
        for (IPSVariableBase varEntry : variables.getIntrusionVars()) {
            if (refName.equals(varEntry.getName())) {
                IPSVariableNetworkGroup vng = (IPSVariableNetworkGroup) varEntry;
                if (null != vng.getIncludedNetworks() && !vng.getIncludedNetworks().isEmpty()) {
                    for (NetworkObjectBase nob : vng.getIncludedNetworks()) {
                        includes.add((NetworkObject) nob);
                        checkForAdd.add((NetworkObject) nob);
                    }
                }
                if (null != vng.getExcludedNetworks() && !vng.getExcludedNetworks().isEmpty()) {
                    for (NetworkObjectBase nob : vng.getExcludedNetworks()) {
                        excludes.add((NetworkObject) nob);
                        reusableNetworkObjects.remove(nob);
                    }
                }
                break;
            }
        }
    }
}
